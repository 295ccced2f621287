package org.renritro.cli;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

/**
 * Test helper: runs the shell as its main() does, on typed input, in its own user home, and
 * returns what it printed.
 */
public final class Shell
{
  public final File home;

  public Shell(String rc) throws IOException
  {
    home = Files.createTempDirectory("vsh").toFile();
    File dir = new File(home, ".vouchers");
    dir.mkdirs();
    try (FileWriter w = new FileWriter(new File(dir, ".vshrc"))) {
      w.write("connectAtStart=false\n" + rc);
    }
  }

  public File file(String name)
  {
    return new File(new File(home, ".vouchers"), name);
  }

  /**
   * Type the lines into a new shell started with args, waiting N seconds at a line "sleep N";
   * returns stdout.
   */
  public synchronized String run(String input, String... args) throws IOException
  {
    PipedOutputStream typed = new PipedOutputStream();
    PipedInputStream keyboard = new PipedInputStream(typed, 1 << 16);
    new Thread(() -> {
      try {
        for (String line : input.split("\n")) {
          if (line.startsWith("sleep ")) Thread.sleep(1000L * Integer.parseInt(line.substring(6)));
          else typed.write((line + "\n").getBytes());
          typed.flush();
        }
        typed.close();
      }
      catch (Exception e) { }
    }).start();
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setProperty("user.home", home.getPath());
    System.setOut(new PrintStream(buf, true));
    try {
      VoucherShell vsh = new VoucherShell(keyboard, null);
      vsh.initialize(args);
      vsh.mainLoop();
    }
    finally {
      System.setOut(out);
    }
    String printed = buf.toString();
    out.print(printed);
    return printed;
  }

  /**
   * Run the program in its own JVM, as a user starts it in a locale whose decimal point is a
   * comma; returns stdout, then the exit code.
   */
  public String[] exec(String mainClass, String... args) throws Exception
  {
    String[] cmd = new String[args.length + 7];
    cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
    cmd[1] = "-Duser.home=" + home.getPath();
    cmd[2] = "-Duser.language=de";
    cmd[3] = "-Duser.country=DE";
    cmd[4] = "-cp";
    cmd[5] = System.getProperty("java.class.path");
    cmd[6] = mainClass;
    System.arraycopy(args, 0, cmd, 7, args.length);
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String printed = new String(p.getInputStream().readAllBytes());
    return new String[] { printed, Integer.toString(p.waitFor()) };
  }
}
