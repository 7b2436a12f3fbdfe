import com.sf.isort.upgrade.ui.DownloadDialog;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

// plays the main program's part: shows a DownloadDialog on its window and downloads an upgrade
public class DownloadExample {

    public static void main(String[] args) {
        Platform.startup(() -> {
            Stage stage = new Stage();
            stage.setTitle("主程序");
            stage.setScene(new Scene(new StackPane(), 800, 600));
            stage.show();
            DownloadDialog dialog = new DownloadDialog(stage);
            dialog.show();
            dialog.startDownload(args[0], args[1]);
        });
    }
}
