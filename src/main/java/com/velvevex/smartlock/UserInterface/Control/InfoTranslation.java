/*
 * Holds a name paired with an array of strings; the passed array itself is stored, not a copy.
 */
package com.velvevex.smartlock.UserInterface.Control;

class InfoTranslation {
    String Name;
    String[] Content;

    public InfoTranslation(String name, String[] content) {
        Name = name;
        Content = new String[content.length];
        Content = content;
    }
}
