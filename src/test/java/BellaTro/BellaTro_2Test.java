/*
 * Runs BellaTro_2.main end to end against board files kept in the folder named by the
 * FTD2XX_BOARDS environment variable, and against a registration service started as a separate
 * process. Runs that return normally go through printed, which swaps System.out and System.err for
 * buffers while main runs in this JVM. Runs that end the process go through child, which starts a
 * new JVM and passes it the service address as the registration.url property. The service starts
 * once before all tests, and its port forms registrationUrl, which every child run reuses.
 */
package BellaTro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The command line as a user meets it, with the stand-in boards (stubs/ftd2xx.c) in the folder
 * FTD2XX_BOARDS and the stand-in registration service (stubs/RegistrationService.java).
 */
public class BellaTro_2Test
{

    static Process registration;
    static String registrationUrl;

    @BeforeAll
    static void startRegistration() throws Exception
    {
        registration = new ProcessBuilder(java(), "stubs/RegistrationService.java", "0").start();
        // The service prints its port as its first line, so reading that line both learns the port
        // chosen for "0" and waits until the service is listening.
        String port = new BufferedReader(new InputStreamReader(registration.getInputStream())).readLine();
        registrationUrl = "http://127.0.0.1:" + port + "/register";
    }

    @AfterAll
    static void stopRegistration()
    {
        registration.destroy();
    }

    static String java()
    {
        return System.getProperty("java.home") + "/bin/java";
    }

    static void board(String serial, String description, String state) throws Exception
    {
        Path boards = Path.of(System.getenv("FTD2XX_BOARDS"));
        Files.createDirectories(boards);
        // The file is named by the serial and holds the description line followed by the state
        // text, which may itself span lines. Writing replaces any earlier file of that serial, so
        // a test can reset a board's state.
        Files.writeString(boards.resolve(serial), description + "\n" + state + "\n");
    }

    interface Job
    {
        void run() throws Exception;
    }

    /** What the job prints, stdout then stderr. */
    static String[] printed(Job job) throws Exception
    {
        // The real streams are kept so that finally can restore them even when the job throws;
        // without this, later tests would print into an abandoned buffer.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream outText = new ByteArrayOutputStream();
        ByteArrayOutputStream errText = new ByteArrayOutputStream();
        try
        {
            System.setOut(new PrintStream(outText));
            System.setErr(new PrintStream(errText));
            job.run();
        }
        finally
        {
            System.setOut(out);
            System.setErr(err);
        }
        // Index 0 holds stdout and index 1 holds stderr, both decoded with the platform default
        // charset.
        return new String[] {outText.toString(), errText.toString()};
    }

    /** Runs main in this JVM and gives what it printed. */
    static String[] main(String... args) throws Exception
    {
        return printed(() -> BellaTro_2.main(args));
    }

    /** Runs main in a child JVM, for the paths that end the process: exit code, then its stderr. */
    static String[] child(String boards, String url, String... args) throws Exception
    {
        // The child gets this JVM's class path so it loads the same classes. The -D option must
        // come before the main class name, or it would reach main as a program argument.
        ProcessBuilder builder = new ProcessBuilder(java(), "-cp", System.getProperty("java.class.path"), "-Dregistration.url=" + url, "BellaTro.BellaTro_2");
        builder.command().addAll(java.util.List.of(args));
        builder.environment().put("FTD2XX_BOARDS", boards);
        // Stdout is thrown away so that a full pipe cannot block the child. Stderr is read to its
        // end, which happens when the child exits, and only then is the exit code collected.
        builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        Process process = builder.start();
        String err = new String(process.getErrorStream().readAllBytes());
        return new String[] {String.valueOf(process.waitFor()), err};
    }

    static String closedUrl() throws Exception
    {
        // Binding port 0 takes a free port, and closing it at once leaves an address where nothing
        // listens. The connection is then refused, so ftdisecurity catches the IOException and
        // answers "4".
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return "http://127.0.0.1:" + socket.getLocalPort() + "/register";
    }

    @Test
    void usageWithoutArgumentsAndWithHelpFlags() throws Exception
    {
        assertTrue(main()[0].startsWith("Usage:\n\tlist: List current devices"));
        assertTrue(main("--help")[0].contains("temp [C|F]: Get temperature in C or F."));
        // With no arguments and with "/?", main prints the same usage text.
        assertEquals(main()[0], main("/?")[0]);
    }

    @Test
    void missingAndExtraParameters() throws Exception
    {
        // Three arguments are one too few and five are one too many; both errors go to stderr and
        // do not end the process.
        assertEquals("Error: One or more parameters misssing...\n", main("SN", "4", "1")[1]);
        assertEquals("Error: Too many parameters...\n", main("SN", "4", "1", "1", "1")[1]);
    }

    @Test
    void listPrintsEachBoardAndTellsWhenThereIsNone() throws Exception
    {
        board("LIST4", "FT245R USB FIFO", "0");
        board("LIST16", "FT232R USB UART", "0");
        String out = main("list")[0];
        assertTrue(out.contains("LIST4 [FT245R USB FIFO]\n"));
        assertTrue(out.contains("LIST16 [FT232R USB UART]\n"));
        File empty = Files.createTempDirectory("boards").toFile();
        // An empty temporary folder holds no boards. That path ends the process, so it runs in a
        // child, and there "-l" is expected to act like "list".
        assertEquals("Error: No devices found!", child(empty.getPath(), registrationUrl, "-l")[1].trim());
    }

    @Test
    void unknownSerialIsNotConnected() throws Exception
    {
        assertEquals("Error: Specified device is not connected!\n", main("NOSUCHBOARD", "4", "1", "1")[1]);
    }

    @Test
    void argumentsAreRefusedBeforeTheBoardIsOpened() throws Exception
    {
        String boards = System.getenv("FTD2XX_BOARDS");
        // No board file exists for "SN", yet these argument errors still appear with exit code 1,
        // so the count and state arguments are checked before any board is looked up.
        String unsupported[] = child(boards, registrationUrl, "SN", "5", "1", "1");
        assertEquals("1", unsupported[0]);
        assertEquals("Error: We're supporting only 4, 8 and 16-Relay based devices!", unsupported[1].trim());
        assertEquals("Error: Invalid number of relays!", child(boards, registrationUrl, "SN", "four", "1", "1")[1].trim());
        assertEquals("Error: Invalid number of relays!", child(boards, registrationUrl, "SN", "4", "one", "1")[1].trim());
        assertEquals("Error: Invalid status of relay(s)!", child(boards, registrationUrl, "SN", "4", "1", "on")[1].trim());
    }

    @Test
    void connectedBoardEndsAtTheRegistrationCheck() throws Exception
    {
        board("REFUSED4", "FT245R USB FIFO", "0");
        String boards = System.getenv("FTD2XX_BOARDS");
        // REFUSED4 exists, so the run reaches the registration check; the service answers "2" for
        // every board, which gives the not-registered error and exit code 1.
        String refused[] = child(boards, registrationUrl, "REFUSED4", "4", "1", "1");
        assertEquals("1", refused[0]);
        assertEquals("Error: This device is not registered in our database! Please contact us at support@acme-relays.example!", refused[1].trim());
        // The closed address makes the check answer "4". The arguments ask for the temperature,
        // which shows that this job also passes through the check.
        String offline[] = child(boards, closedUrl(), "REFUSED4", "4", "temp", "C");
        assertEquals("1", offline[0]);
        assertEquals("Error: There is not internet connection and the device can not be registered online!", offline[1].trim());
    }
}
