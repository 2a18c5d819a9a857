/*
 * Tests the linker end to end by starting it as a separate Java process in a temporary folder,
 * feeding it a linkfile and input files, then checking what it printed and the bytes of the files
 * it wrote. The helpers form the path: write prepares inputs, link writes the linkfile and calls
 * run, and assertBytes reads outputs back. Error checks expect the linkfile line number, a colon,
 * the message, then the offending line.
 */
package zalvatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Each test runs the linker as its users do: in its own JVM, inside a temporary working folder.
class LinkerTest
{

  @TempDir
  Path dir;  // working folder of the linker, holding its linkfile, inputs and outputs

  String run(String... args) throws Exception // run the linker with 'args' and return what it printed
  {
    // The child gets the classpath Linker was loaded from and the java executable of the running
    // JVM, so it runs the same compiled classes.
    String classes = Paths.get(Linker.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classes, "zalvatro.Linker"));
    command.addAll(Arrays.asList(args));
    // Merging stderr into stdout lets the tests compare error messages and exception text in the
    // one returned string.
    ProcessBuilder pb = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
    pb.environment().put("ZALVATRO_DATA", "d.bin");  // read by 'envsymbol:' lines
    // Removed so the unset-variable test does not depend on the caller's environment.
    pb.environment().remove("ZALVATRO_UNSET");
    Process p = pb.start();
    // Reading all output before waiting keeps the child from blocking on a full pipe.
    String out = new String(p.getInputStream().readAllBytes());
    p.waitFor();
    return out;
  }

  String link(String... lines) throws Exception // write 'linkfile' and run the linker without arguments
  {
    Files.write(dir.resolve("linkfile"), Arrays.asList(lines));
    return run();
  }

  void write(String name, int... bytes) throws Exception // write an input file
  {
    byte[] data = new byte[bytes.length];
    // The cast narrows values such as 0xFF to the signed byte -1.
    for (int i = 0; i < bytes.length; i++)
      data[i] = (byte) bytes[i];
    Files.write(dir.resolve(name), data);
  }

  void assertBytes(String name, int... expected) throws Exception // compare an output file with 'expected'
  {
    byte[] data = Files.readAllBytes(dir.resolve(name));
    int[] actual = new int[data.length];
    for (int i = 0; i < data.length; i++)
      actual[i] = data[i] & 0xFF;
    // Comparing the toString forms shows both whole lists on failure.
    assertEquals(Arrays.toString(expected), Arrays.toString(actual), name);
  }

  @Test
  void helpIsPrintedForHelpArguments() throws Exception
  {
    for (String arg : new String[] {"-h", "--help", "what?"})
    {
      String out = run(arg);
      assertTrue(out.startsWith("zalvatro (PD)"), arg);
      assertTrue(out.contains("See linkfile.txt inside jar archive"), arg);
    }
  }

  @Test
  void linkfileIsReadFromCurrentFolderOrAfterDashF() throws Exception
  {
    write("d.bin", 1);
    Files.writeString(dir.resolve("linkfile"), "output: a.xex\ndata: 0, d.bin\n");
    Files.writeString(dir.resolve("other"), "output: b.xex\ndata: 0, d.bin\n");
    assertEquals("", run("-f", "other"));
    assertTrue(Files.exists(dir.resolve("b.xex")));
    assertFalse(Files.exists(dir.resolve("a.xex")));
    assertEquals("", run());
    // Header FF FF, start 0 and end 0 as little-endian words, then the one data byte.
    assertBytes("a.xex", 0xFF, 0xFF, 0, 0, 0, 0, 1);
    Files.delete(dir.resolve("linkfile"));
    assertTrue(run().startsWith("java.io.FileNotFoundException: linkfile"));
  }

  @Test
  void outputStartsANewTruncatedFileAndIsNeededFirst() throws Exception
  {
    write("d.bin", 0xAA);
    // The expected a.xex below is shorter than this, proving the old content is truncated.
    write("a.xex", 1, 2, 3, 4, 5, 6, 7, 8, 9, 10);  // longer than what is linked into it
    assertEquals("", link("output: a.xex", "data: 0, d.bin", "output: b.xex", "data: $0100, d.bin"));
    assertBytes("a.xex", 0xFF, 0xFF, 0, 0, 0, 0, 0xAA);
    // $0100 is stored low byte first: 00 01.
    assertBytes("b.xex", 0xFF, 0xFF, 0, 1, 0, 1, 0xAA);
    assertEquals("1:Error: 'binary' line reached, but no output file was specified before\nbinary: d.bin\n", link("binary: d.bin"));
    assertEquals("1:Error: 'data' line reached, but no output file was specified before\ndata: 0, d.bin\n", link("data: 0, d.bin"));
    // A 'run' line is reported as a 'jump' line.
    assertEquals("1:Error: 'jump' line reached, but no output file was specified before\nrun: 0\n", link("run: 0"));
  }

  @Test
  void binaryIsCopiedWholeWithHeaderOnlyWhenMissing() throws Exception
  {
    write("dos.xex", 0xFF, 0xFF, 0x00, 0x30, 0x00, 0x30, 0xEA);
    write("raw.obj", 0x00, 0x30, 0x00, 0x30, 0xEA);
    write("tiny.obj", 1, 2, 3);
    // raw.obj lacks the FF FF header, so one is prepended; dos.xex is copied unchanged, even as a
    // later segment.
    assertEquals("", link("output: a.xex", "binary: dos.xex", "output: b.xex", "binary: raw.obj", "binary: dos.xex"));
    assertBytes("a.xex", 0xFF, 0xFF, 0x00, 0x30, 0x00, 0x30, 0xEA);
    assertBytes("b.xex", 0xFF, 0xFF, 0x00, 0x30, 0x00, 0x30, 0xEA, 0xFF, 0xFF, 0x00, 0x30, 0x00, 0x30, 0xEA);
    assertEquals("2:Error: Binary file 'tiny.obj' is too small\nbinary: tiny.obj\n", link("output: c.xex", "binary: tiny.obj"));
    assertEquals("2:Error: Unable to open data file: 'none.obj'\nbinary: none.obj\n", link("output: c.xex", "binary: none.obj"));
  }

  @Test
  void dataIsWrittenAsASegmentAtItsAddress() throws Exception
  {
    write("d.bin", 1, 2, 3);
    assertEquals("", link("output: a.xex", "data: $12FF, d.bin", "data: 4864, d.bin"));
    // $12FF plus three bytes ends at $1301 (01 13); decimal 4864 is $1300, ending at $1302.
    assertBytes("a.xex", 0xFF, 0xFF, 0xFF, 0x12, 0x01, 0x13, 1, 2, 3, 0x00, 0x13, 0x02, 0x13, 1, 2, 3);
    assertEquals("2:Error: Malformed pair address,data file name\ndata: $2000 d.bin\n", link("output: a.xex", "data: $2000 d.bin"));
  }

  @Test
  void jumpLinesWriteRunAndInitVectors() throws Exception
  {
    assertEquals("", link("output: a.xex", "run: $2000", "init: 8193", "runinit: $2000, 12288"));
    // 'run' fills $02E0-$02E1, 'init' fills $02E2-$02E3 with 8193 ($2001), and 'runinit' writes
    // one segment $02E0-$02E3 holding both addresses.
    assertBytes("a.xex", 0xFF, 0xFF, 0xE0, 0x02, 0xE1, 0x02, 0x00, 0x20, 0xE2, 0x02, 0xE3, 0x02, 0x01, 0x20,
      0xE0, 0x02, 0xE3, 0x02, 0x00, 0x20, 0x00, 0x30);
    // G is not a hex digit.
    assertEquals("2:Error: Malformed jump address\ninit: $20G0\n", link("output: a.xex", "init: $20G0"));
    // 'runinit' needs two addresses separated by a comma.
    assertEquals("2:Error: Malformed jump address\nruninit: $2000\n", link("output: a.xex", "runinit: $2000"));
  }

  @Test
  void symbolsAreSubstitutedInLaterLines() throws Exception
  {
    write("d.bin", 7);
    String out = link("symbol: name=a", "envsymbol: data=ZALVATRO_DATA", "symbol: file=${name}.xex", "output: ${file}",
      "data: $2000, ${data}", "run: ${name}");
    assertEquals("6:Error: Malformed jump address\nrun: ${name}\nrun: a\n", out);
    assertBytes("a.xex", 0xFF, 0xFF, 0x00, 0x20, 0x00, 0x20, 7);
    assertEquals("1:Error: General problem in symbol assignment\nenvsymbol: x=ZALVATRO_UNSET\n", link("envsymbol: x=ZALVATRO_UNSET"));
  }

  @Test
  void commentAndEmptyLinesAreSkippedButCounted() throws Exception
  {
    assertEquals("6:Syntax error\nbogus line\n", link("# output: ${x}", "; b", "' c", "", "  ", "bogus line", "output: a.xex"));
    assertFalse(Files.exists(dir.resolve("a.xex")));
  }
}
