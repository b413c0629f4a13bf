package com.am1105.yiyun;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The program's start (README): the stand-in server in this JVM, then the launcher activity under Robolectric,
 * then the steps of -Dsteps="click:id;text:id=value;tap:x,y;..." one by one (Screens.step, README).
 * Each screen's texts are printed and its picture saved under target/screens/.
 * Run with: mvn -B test -Dtest=StartProgram [-Dsteps=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartProgram {
    @BeforeClass
    public static void startServer() {
        System.out.println("stand-in server: " + Screens.server().logFile());
    }

    @Test
    public void start() throws Exception {
        File dir = new File(System.getProperty("screens", "target/screens"));
        Screens screens = Screens.launch();
        screens.show("start", dir);
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.trim().isEmpty()) continue;
            screens.step(step.trim());
            screens.show(step.trim(), dir);
        }
    }
}
