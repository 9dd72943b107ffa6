/*
 * The start (README): runs the file of lines named by the "lines" system property through Host.
 */
package start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        // One test method runs the whole file of lines against a single Host.
        Host host = new Host();
        for (String line : Files.readAllLines(Path.of(System.getProperty("lines")))) {
            // Blank lines and lines starting with "#" are skipped.
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                Object result = host.run(line);
                if (result != null) System.out.println("=> " + result);
            } catch (InvocationTargetException e) {
                // A reflected call that throws never reaches the settle inside run, so settling
                // here still handles any work the call started.
                System.out.println("error " + e.getCause().getMessage());
                host.settle();
            } catch (Exception e) {
                // Other failures print their own message and do not settle.
                System.out.println("error " + e.getMessage());
            }
        }
    }
}
