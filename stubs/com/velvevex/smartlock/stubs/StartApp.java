/*
 * main runs the run test through JUnit and exits 0 only on success; run advertises each locks
 * entry with exactly three fields, launches, follows each nonempty steps entry and prints and
 * saves a numbered PNG after every step. Any throw is caught and printed, so a stopped app still
 * counts as success.
 */
package com.velvevex.smartlock.stubs;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric from the manifest's launcher intent, with LockStandIn
 * advertising the locks of -Dlocks="name,mac,rssi;..." and follows the steps of
 * -Dsteps="tap:id;tap:list#row;type:id=text;back;wait:seconds;...". After each step it prints the
 * screen and saves it as target/screen-N.png. Run by `mvn exec:exec` (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(StartApp.class, "run"));
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        LockStandIn locks = new LockStandIn();
        for (String lock : System.getProperty("locks", "").split(";")) {
            String[] field = lock.split(",");
            if (field.length == 3)
                locks.advertise(field[0].trim(), field[1].trim(), Integer.parseInt(field[2].trim()));
        }
        Phone phone = new Phone();
        int shown = 0;
        String step = "launch";
        try {
            phone.launch();
            print(phone, step, shown++);
            for (String next : System.getProperty("steps", "").split(";")) {
                step = next.trim();
                if (step.isEmpty())
                    continue;
                String[] part = step.split(":", 2);
                if (part[0].equals("tap") && part[1].contains("#"))
                    phone.tapRow(part[1].split("#")[0], Integer.parseInt(part[1].split("#")[1]));
                else if (part[0].equals("tap"))
                    phone.tap(part[1]);
                else if (part[0].equals("type"))
                    phone.type(part[1].split("=", 2)[0], part[1].split("=", 2)[1]);
                else if (part[0].equals("back"))
                    phone.back();
                else if (part[0].equals("wait"))
                    phone.waitSeconds(Double.parseDouble(part[1]));
                else
                    throw new IllegalArgumentException("unknown step " + step);
                print(phone, step, shown++);
            }
        } catch (Throwable ended) {
            System.out.println("== " + step + ": the app stopped");
            ended.printStackTrace(System.out);
        }
    }

    private static void print(Phone phone, String step, int number) throws Exception {
        System.out.println("== " + step);
        System.out.println("screen: " + phone.top().getClass().getSimpleName());
        System.out.println("texts: " + phone.texts(false));
        if (phone.dialog() != null)
            System.out.println("dialog: " + phone.texts(true));
        String toast = phone.newToast();
        if (toast != null)
            System.out.println("toast: " + toast);
        for (Intent intent : phone.outside)
            System.out.println("opened outside the app: " + intent);
        phone.outside.clear();
        String png = "target/screen-" + number + ".png";
        phone.savePng(png);
        System.out.println("png: " + png);
    }
}
