/*
 * Starts the upgrade program's JavaFX window from main.fxml and hands the upgrade folder and the
 * main program's process id to its MainController. main starts the FX toolkit, and show runs on
 * the FX thread and returns the controller so that tests can drive it directly.
 */
package com.sf.isort.upgrade;

import com.sf.isort.upgrade.control.MainController;

import java.io.IOException;
import java.io.UncheckedIOException;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

/** The upgrade program's start: main(upgrade folder, main program's process id). */
public class Main {

    public static void main(String[] args) {
        // Platform.startup may be called only once per JVM, and the lambda runs on the FX thread;
        // a non-numeric second argument throws NumberFormatException there.
        Platform.startup(() -> show(args[0], Integer.parseInt(args[1])));
    }

    static MainController show(String path, int processId) {
        // The fxml file is looked up next to MainController's class.
        FXMLLoader loader = new FXMLLoader(MainController.class.getResource("main.fxml"));
        Stage stage = new Stage();
        try {
            // load has to come before getController, because the controller only exists once the
            // fxml is loaded.
            stage.setScene(new Scene(loader.load()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        stage.setTitle("升级");
        MainController controller = loader.getController();
        // The arguments are set before the window appears.
        controller.setArgs(path, processId);
        stage.show();
        return controller;
    }
}
