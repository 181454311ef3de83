/*
 * Plain holder that groups a type, a version, a data string and a list of InfoTranslation entries,
 * all set by the constructor.
 */
package com.velvevex.smartlock.UserInterface.Control;

import java.util.List;

class UtopicRaw {
    public String Type;
    public String Version;
    public String Data;
    public List<InfoTranslation> Infos;

    public UtopicRaw(String type, String version, String data, List<InfoTranslation> infos) {
        Type = type;
        Version = version;
        Data = data;
        Infos = infos;
    }
}
