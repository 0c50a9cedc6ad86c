/*
 * Stand-in for the device's start: runs the program under Robolectric and feeds it the device
 * commands from the file named by the device.script property, or from standard input. The device
 * is a phone of 360 x 640 dp at xhdpi (720 x 1280 pixels). The game
 * and login server stand-ins start first, and the settings point at them (the endpoint only; the
 * other stored settings stay).
 */
package device;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.GameServer;
import server.LoginServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class StartSession {

    @Test
    public void run() throws Exception {
        String script = System.getProperty("device.script", "");
        GameServer gameServer = GameServer.start();
        LoginServer loginServer = LoginServer.start(gameServer.port);
        loginServer.pointSettings();
        Device device = new Device(System.out);
        try (BufferedReader commands = script.isEmpty() || script.equals("-")
                ? new BufferedReader(new InputStreamReader(System.in))
                : new BufferedReader(new FileReader(script))) {
            device.run(commands);
        }
    }

    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("device.script", args[0]);
        }
        Result result = JUnitCore.runClasses(StartSession.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
