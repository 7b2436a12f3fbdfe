/*
 * Tests the upgrade program end to end, using the working directory as the install folder and
 * sibling folders such as ../new, ../bad, ../backup and ../temp. A local HTTP server serves a
 * generated zip for the download tests. Every touch of the scene graph goes through fx, which runs
 * the work on the FX thread and waits for it. Asynchronous results are polled with waitFor, and
 * shown and holds find text in open windows.
 */
package com.sf.isort.upgrade;

import com.sf.isort.support.utils.FileUtils;
import com.sf.isort.upgrade.control.MainController;
import com.sf.isort.upgrade.ui.DownloadDialog;
import com.sf.isort.upgrade.update.Updater;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.concurrent.*;
import java.util.zip.*;
import javafx.application.Platform;
import javafx.scene.*;
import javafx.scene.control.*;
import javafx.scene.text.Text;
import javafx.stage.*;
import org.apache.logging.log4j.util.ProcessIdUtil;
import org.junit.jupiter.api.*;
import static org.junit.jupiter.api.Assertions.*;

class UpgradeTest {

    // upgrade.sh's start; prints the console, then presses 取消
    public static void main(String[] args) {
        // Main.main starts FX and queues the window first; this runLater follows it on the same FX
        // thread.
        Main.main(args);
        Platform.runLater(() -> {
            Scene scene = Window.getWindows().get(0).getScene();
            System.out.println(((TextArea) scene.lookup("#console_area")).getText());
            ((Button) scene.lookup("#cancel_btn")).fire();
        });
    }

    static byte[] zip;
    static String url;

    @BeforeAll
    static void start() throws Exception {
        // The toolkit can start only once per JVM; turning off implicit exit keeps it alive after
        // test windows close.
        Platform.startup(() -> Platform.setImplicitExit(false));
        // Changes the zip comment until the archive's MD5 hex starts with "0", which takes about
        // 16 tries on average; the download test then strips that zero.
        for (int i = 0; !md5(zip = zip(i)).startsWith("0"); i++)
            ;
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upgrade.zip", exchange -> {
            // Sending the length lets the downloader know the total size.
            exchange.sendResponseHeaders(200, zip.length);
            exchange.getResponseBody().write(zip);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/upgrade.zip";
    }

    @BeforeEach
    void installFolder() throws Exception {
        FileUtils.deleteDir("../backup");
        FileUtils.deleteDir("../temp");
        // The script writes its two arguments to "started", which is how the download test sees
        // the upgrade launch.
        write("upgrade.sh", "echo \"$1 $2\" > started");
        // Removes any "started" file from an earlier test, so only this test's launch counts.
        Files.deleteIfExists(Path.of("started"));
        write("a.txt", "old");
    }

    @Test
    void startShowsArgsAndCancelExits() throws Exception {
        // Runs this class's main in a child JVM, because Main.main calls Platform.startup, which
        // this JVM has already used.
        Process program = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8",
                "-cp", System.getProperty("java.class.path"), UpgradeTest.class.getName(), "../new", "42").start();
        String out = new String(program.getInputStream().readAllBytes(), "UTF-8");
        assertEquals(0, program.waitFor());
        assertTrue(out.contains("安装路径：../new\n进程42\n"));
    }

    @Test
    void upgradeClosesMainProgramBacksUpAndCopies() throws Exception {
        FileUtils.deleteDir("../new");
        // A sleeping process acts as the main program that the upgrade must stop.
        Process mainProgram = new ProcessBuilder("sleep", "60").start();
        MainController controller = fx(() -> Main.show("../new", (int) mainProgram.pid()));
        // The first press has no folder to use: it should report that, re-enable the button and
        // make no backup.
        fx(controller.start_btn::fire);
        waitFor(() -> shown("未找到升级文件../new"));
        assertFalse(controller.start_btn.isDisabled() || Files.exists(Path.of("../backup")));
        write("../new/a.txt", "new");
        fx(controller.start_btn::fire);
        assertTrue(controller.start_btn.isDisabled());
        waitFor(() -> shown("升级成功"));
        assertFalse(mainProgram.isAlive());
        // Backup lines come before copy lines, matching the paths that Updater builds with
        // relativize.
        assertTrue(controller.console_area.getText().matches("(?s).*备份:../backup/a.txt\n.*复制:./a.txt\n升级完成，请重启应用\n"));
        assertEquals("old new", read("../backup/a.txt") + " " + read("a.txt"));
    }

    @Test
    void failedUpgradeOffersRollback() throws Exception {
        write("x/f", "f");
        write("../bad/a.txt", "new");
        write("../bad/x", "file");
        // -1 is passed as the process id.
        MainController controller = fx(() -> Main.show("../bad", -1));
        fx(controller.start_btn::fire);
        waitFor(() -> shown("升级失败，还原到上个版本"));
        // a.txt is still "new", so failure offers rollback without doing it.
        assertEquals("new", read("a.txt"));
        new Updater((opType, name, current, total) -> assertEquals(1, opType)).rollback();
        assertEquals("old", read("a.txt"));
    }

    @Test
    void downloadChecksMd5UnzipsAndStartsUpgrade() throws Exception {
        // Passes the hash without its leading zero, expecting the dialog to accept it.
        DownloadDialog dialog = download(url, md5(zip).replaceFirst("^0+", ""));
        // upgrade.sh must be run with the unzip folder and this JVM's pid.
        waitFor(() -> !dialog.isShowing() && read("started").equals("../temp/upgrade " + ProcessIdUtil.getProcessId() + "\n"));
        assertEquals("v2", read("../temp/upgrade/lib/a.txt"));
    }

    @Test
    void failedOrCanceledDownloadsStartNothing() throws Exception {
        // A 33-character hash can never match.
        DownloadDialog wrongHash = download(url, "1" + md5(zip));
        // The server has no "/upgrade.rar" context, so the request gets a non-200 status.
        DownloadDialog unreachable = download(url.replace("zip", "rar"), md5(zip));
        DownloadDialog canceled = download(null, null);
        // Cancel is pressed before any download starts; the download after it should still reach
        // 100% but start nothing.
        fx(((Button) canceled.getDialogPane().lookup(".dialog-cancel"))::fire);
        canceled.startDownload(url, md5(zip));
        waitFor(() -> fx(() -> holds(wrongHash.getDialogPane(), "下载失败,MD5不一致")
                && holds(unreachable.getDialogPane(), "网络异常，下载失败") && holds(canceled.getDialogPane(), "100%")));
        // Leaves time for any late upgrade launch to show before the final check.
        Thread.sleep(1000);
        assertFalse(canceled.isShowing() || !read("started").isEmpty() || Files.exists(Path.of("../temp/upgrade")));
    }

    /**
     * Opens an owner window and a DownloadDialog on it; a null url only shows the dialog.
     */
    static DownloadDialog download(String url, String md5) throws Exception {
        return fx(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene(new Group()));
            stage.show();
            DownloadDialog dialog = new DownloadDialog(stage);
            dialog.show();
            if (url != null)
                dialog.startDownload(url, md5);
            return dialog;
        });
    }

    /**
     * One entry, lib/a.txt holding "v2"; the comment changes the bytes and so the MD5.
     */
    static byte[] zip(int comment) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.setComment("" + comment);
            out.putNextEntry(new ZipEntry("lib/a.txt"));
            out.write("v2".getBytes());
        }
        return bytes.toByteArray();
    }

    static String md5(byte[] data) throws Exception {
        // Formats the hash the same way MD5Util does, with 32 zero-padded hex digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    static void write(String file, String text) throws Exception {
        // toAbsolutePath is needed because a bare name like "a.txt" has a null parent.
        Files.createDirectories(Path.of(file).toAbsolutePath().getParent());
        Files.writeString(Path.of(file), text);
    }

    static String read(String file) throws Exception {
        // A missing file reads as "", so checks like read("started").isEmpty() mean "not created".
        return Files.exists(Path.of(file)) ? Files.readString(Path.of(file)) : "";
    }

    /**
     * Blocks until the FX thread has run the work and rethrows its failure wrapped in
     * ExecutionException; calling it on the FX thread itself would deadlock.
     */
    static <T> T fx(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        Platform.runLater(task);
        return task.get();
    }

    static void fx(Runnable work) throws Exception {
        fx(Executors.callable(work));
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 300 times at 100 ms, about 30 seconds, then asserts once more so a timeout
        // fails the test.
        for (int i = 0; i < 300 && !condition.call(); i++)
            Thread.sleep(100);
        assertTrue(condition.call());
    }

    // a window other than the upgrade program's own
    static boolean shown(String text) throws Exception {
        // Window and scene state belong to the FX thread, so the check runs there; every window is
        // assumed to be a Stage.
        return fx(() -> Window.getWindows().stream().anyMatch(w -> w.isShowing()
                && !"升级".equals(((Stage) w).getTitle()) && holds(w.getScene().getRoot(), text)));
    }

    static boolean holds(Node root, String text) {
        // Matches whole Text nodes exactly, so "100%" does not match "10%"; controls show their
        // text through Text nodes once their skins exist.
        return root.lookupAll("*").stream().anyMatch(n -> n instanceof Text && text.equals(((Text) n).getText()));
    }
}
