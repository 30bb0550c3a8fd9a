/*
 * Installs and then uninstalls the EWANAPI client through the setup steps, against a ServerStandIn
 * that serves a prepared download folder. Along the way it checks files, EWANAPI.ini values, the
 * registry environment variable, the system Path and the installed version. Registry keys for Web
 * Start and the user environment are created before the run. The run helper adds four steps in a
 * fixed order and runs them until one fails. Smaller tests check that two IniFile objects keep
 * separate values, that an uninstall context starts from the last step, and that
 * FileDownloader.store without override leaves an existing file.
 */
package com.hp.tis.ewo.setup.ewanapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.hp.tis.ewo.clienttools.services.CurrentClientUserIdService;
import com.hp.tis.ewo.common.win32.Environment;
import com.hp.tis.ewo.common.win32.RegistryKey;
import com.hp.tis.ewo.common.win32.RootHive;
import com.hp.tis.ewo.common.win32.ValueType;
import com.hp.tis.ewo.setup.ContextController;
import com.hp.tis.ewo.setup.FileDownloader;
import com.hp.tis.ewo.setup.ISetupOperationStep;
import com.hp.tis.ewo.setup.IniFile;
import com.hp.tis.ewo.setup.SetupContext;
import com.hp.tis.ewo.setup.SetupController;
import com.hp.tis.ewo.standin.ServerStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

import org.junit.Test;

/** Job 9: the setup steps, as the setup dialog runs them, install from the server stand-in and uninstall again. */
public class EWANAPISetupTest {

    @Test
    public void installAndUninstall() throws Exception {
        // The server is given target/setuptest/download, and the context's download URL ends in
        // /download/clientapps/ewanapi/, matching this folder.
        File download = new File("target/setuptest/download/clientapps/ewanapi").getAbsoluteFile();
        File dir = new File("target/setuptest/ewanapi").getAbsoluteFile();
        download.mkdirs();
        // The real ewanapi.ini.automatic from the distribution is copied here, while the other
        // downloads hold only their own names as content.
        Files.copy(new File("src/main/dist/ewanapi.ini.automatic").toPath(), new File(download, "ewanapi.ini.automatic").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        for (String name : new String[] { "ewanapi.exe", "ewanapi.jar", FileInstallStep.getHPWinDllName() }) {
            Files.write(new File(download, name).toPath(), name.getBytes());
        }
        // Web Start 9.9 with Home /opt/webstart, made the current version, yields the WebStart
        // line asserted below: Home, then the separator, then javaws.exe.
        RegistryKey webStart = new RegistryKey(RootHive.HKEY_LOCAL_MACHINE, ConfigFileInstallStep.WEBSTART_REG_ROOT + "\\9.9");
        webStart.create();
        webStart.setValue("Home", ValueType.REG_SZ, "/opt/webstart");
        ConfigFileInstallStep.webStartRootKey.setValue("CurrentVersion", ValueType.REG_SZ, "9.9");
        PathInstallStep.userPath.create(); // a user environment without a Path value, as usual

        Properties settings = new Properties();
        settings.setProperty("download", "target/setuptest/download");
        settings.setProperty("log", "target/setuptest/server.log");
        ServerStandIn server = new ServerStandIn(settings);
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getPort() + "/EWA-net";
            // The same user id goes to the service, to the server ini reader and later to
            // ContextController.
            CurrentClientUserIdService.getInstance().setUserId("tester");
            // The last argument is overwritten because run sets the installation mode for each
            // pass.
            SetupContext context = new SetupContext(Locale.ENGLISH, "coreClient_Res", url + "/download/clientapps/ewanapi/", null,
                    new EWANAPIServerIniFileReader("tester", url, null).getIniFile(), 0);
            context.setTargetDirectory(dir.getPath());

            assertTrue(run(context, SetupContext.INSTALLMODE_INSTALL, server.getPort()));
            // wisapi.exe and wis.exe were never put in the download folder, so the install must
            // create them itself.
            for (String name : new String[] { "ewanapi.exe", "wisapi.exe", "wis.exe", "ewanapi.jar", FileInstallStep.getHPWinDllName() }) {
                assertTrue(name, new File(dir, name).isFile());
            }
            String ini = new String(Files.readAllBytes(new File(dir, "EWANAPI.ini").toPath()));
            // Server, port and the secure flag come from the ConfigFileInstallStep constructor
            // arguments in run.
            assertTrue(ini, ini.contains("Server=127.0.0.1") && ini.contains("Port=" + server.getPort())
                    && ini.contains("Secure-HTTP=false") && ini.contains("WebStart=/opt/webstart" + File.separator + "javaws.exe"));
            assertEquals(dir.getPath(), Environment.getEnvironmentVariableFromRegistry("EWANAPI_DIR"));
            // The install directory must come first in the system Path.
            assertTrue(((String) PathInstallStep.systemPath.getValue("Path")).startsWith(dir.getPath()));
            ContextController installed = new ContextController("tester", url);
            assertTrue(installed.isEWANAPIinstalled());
            assertEquals("1.11.129.0", installed.getEWANAPIClientVersion());

            // The same context is reused. run switches it to uninstall mode, and the controller
            // then starts from the last step added, as
            // twoIniFilesKeepTheirValuesAndAContextItsMode shows.
            assertTrue(run(context, SetupContext.INSTALLMODE_UNINSTALL, server.getPort()));
            // Uninstalling removes the whole directory, the EWANAPI_DIR variable and the
            // directory's entry in Path.
            assertFalse(dir.exists());
            assertNull(Environment.getEnvironmentVariableFromRegistry("EWANAPI_DIR"));
            assertFalse(((String) PathInstallStep.systemPath.getValue("Path")).contains(dir.getPath()));
        } finally {
            server.stop();
        }
    }

    /** The steps and their order of EWANAPISetupDialog.btnNextSelected. */
    private boolean run(SetupContext context, int mode, int port) {
        context.setInstallationMode(mode);
        SetupController controller = new SetupController(context, new JLabel(), new JProgressBar());
        controller.addStep(new FileInstallStep());
        controller.addStep(new ConfigFileInstallStep("127.0.0.1", "" + port, "false"));
        controller.addStep(new PathInstallStep());
        controller.addStep(new Autoline8_2InstallStep());
        boolean success = true;
        // The loop stops at the first failing step, and the assertion inside reports that step's
        // error message.
        while (controller.hasNext() && success) {
            ISetupOperationStep step = controller.next();
            success = mode == SetupContext.INSTALLMODE_INSTALL ? step.performInstallationStep(context, controller)
                    : step.performUninstallationStep(context, controller);
            assertTrue(step.getErrorMessage(), success);
        }
        return success;
    }

    @Test
    public void twoIniFilesKeepTheirValuesAndAContextItsMode() throws Exception {
        File dir = new File("target/setuptest").getAbsoluteFile();
        File client = new File(dir, "client.ini"), server = new File(dir, "server.ini");
        dir.mkdirs();
        Files.write(client.toPath(), "[Installer]\nAutoline_82_Enabled=true\n[General]\nVersion=1.0.0.0\n".getBytes());
        Files.write(server.toPath(), "[General]\nVersion=2.0.0.0\n".getBytes());
        // Each IniFile reads its own file URL, so the assertions catch values leaking between
        // instances.
        IniFile clientIni = new IniFile("file://" + client), serverIni = new IniFile("file://" + server);
        assertEquals("1.0.0.0", clientIni.getString("General", "Version", null));
        assertEquals("2.0.0.0", serverIni.getString("General", "Version", null));

        SetupContext uninstall = new SetupContext(Locale.ENGLISH, "coreClient_Res", null, null, clientIni, SetupContext.INSTALLMODE_UNINSTALL);
        // The client ini enables Autoline 8.2, yet an uninstall context reports no Autoline 8.2
        // install.
        assertFalse(uninstall.isAutoline82Install());
        SetupController controller = new SetupController(uninstall, new JLabel(), new JProgressBar());
        ISetupOperationStep files = new FileInstallStep(), path = new PathInstallStep();
        controller.addStep(files);
        controller.addStep(path);
        // In uninstall mode next returns the last step added first.
        assertSame(path, controller.next()); // backwards
    }

    @Test
    public void storeWithoutOverrideKeepsTheFile() throws Exception {
        File dir = new File("target/setuptest").getAbsoluteFile(), file = new File(dir, "kept.txt");
        dir.mkdirs();
        Files.write(file.toPath(), "kept".getBytes());
        // With override false, the file already present keeps its content.
        new FileDownloader("http://127.0.0.1/download", "kept.txt").store(dir.getPath(), false);
        assertEquals("kept", new String(Files.readAllBytes(file.toPath())));
    }
}
