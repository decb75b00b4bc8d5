/*
 * Runs PatchProExample's main end to end on the sample host and checks the text it prints. The
 * fixture's properties, plus a backout directory under the temporary folder, are written to a
 * settings file whose path becomes main's only argument. Standard output is captured while main
 * runs and then restored.
 */
package example;

import static org.junit.Assert.assertTrue;

import com.sun.patchpro.model.ModelFixture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class PatchProExampleTest extends ModelFixture {
  @Test
  public void exampleRunsEveryJobOnTheSampleHost() throws Exception {
    File settings = new File(tmp.getRoot(), "example.properties");
    properties.setProperty("example.backout.directory", new File(tmp.getRoot(), "backout").getPath());
    try (FileOutputStream out = new FileOutputStream(settings)) {
      properties.store(out, null);
    }
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    // Autoflush is on so every printed line reaches the buffer before it is read.
    System.setOut(new PrintStream(printed, true));
    try {
      PatchProExample.main(new String[] {settings.getPath()});
    } finally {
      // Restored in finally so a failing main does not leave System.out redirected for later
      // tests.
      System.setOut(stdout);
    }
    String output = printed.toString();
    // Installed patches are printed twice: before installing, only 113000-03; after installing,
    // with the three needed patches added in the needed order.
    assertTrue(output, output.contains("Installed patches: [113000-03]\n"));
    assertTrue(output, output.contains("Needed patches: 114400-01 112233-02 118000-01\n"));
    assertTrue(output, output.contains("Unavailable patches: \n"));
    assertTrue(output, output.contains("Uninstalled patches: \n"));
    assertTrue(output, output.contains("Installed patches: [113000-03, 114400-01, 112233-02, 118000-01]\n"));
  }
}
