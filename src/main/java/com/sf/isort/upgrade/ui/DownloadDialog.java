/*
 * Shows a modal download dialog for an upgrade archive. It fetches the archive to
 * ../temp/upgrade.zip on a pool thread and shows the percentage. It then checks the archive's MD5,
 * unzips it into ../temp/upgrade and launches the upgrade script with that folder and this
 * process's id. Download callbacks may arrive off the FX thread, so every label change and the
 * final close go through Platform.runLater. The cancel button sets the canceled flag and closes
 * the dialog; in this class the flag is read only in onComplete, which then skips verification and
 * launch.
 */
package com.sf.isort.upgrade.ui;

import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialogLayout;
import com.jfoenix.controls.JFXProgressBar;
import com.sf.isort.support.log.LogFactory;
import com.sf.isort.support.net.HttpUtils;
import com.sf.isort.support.net.OnProgressListener;
import com.sf.isort.support.thread.SimpleThreadPool;
import com.sf.isort.support.utils.FileUtils;
import com.sf.isort.support.utils.MD5Util;
import com.sf.isort.upgrade.utils.os.EPlatform;
import com.sf.isort.upgrade.utils.os.OSInfo;

import java.io.File;
import java.io.IOException;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.apache.logging.log4j.util.ProcessIdUtil;

public class DownloadDialog extends JFXAlert {


    private JFXProgressBar upgrade_Pb;
    private Label tv_progress;
    private Text prompt_tv;

    public DownloadDialog(Stage stage) {
        super(stage);
        // Clicking outside the dialog does not dismiss it; only the cancel button or a finished
        // upgrade start closes it.
        this.setOverlayClose(false);
        createBody();
    }

    private void createBody() {
        JFXDialogLayout layout = new JFXDialogLayout();
        Label titleLabel = new Label("下载");
        upgrade_Pb = new JFXProgressBar();
        tv_progress = new Label();
        prompt_tv = new Text();

        HBox hBox = new HBox();
        hBox.setSpacing(8);
        hBox.getChildren().addAll(tv_progress, prompt_tv);

        VBox vBox = new VBox();
        vBox.setSpacing(8);
        vBox.getChildren().addAll(upgrade_Pb,hBox);

        JFXButton button = new JFXButton("取消");
        button.getStyleClass().add("dialog-cancel");
        button.setOnAction(event -> {
            cancelDownload();
            close();
        });
        layout.setHeading(titleLabel);
        layout.setBody(vBox);
        layout.setActions(button);
        this.setContent(layout);
    }


    String downloadPath = "../temp";
    String downloadName = "upgrade.zip";
    /**
     * Volatile because it is set on the FX thread by the cancel button and read on the download
     * callback thread.
     */
    volatile boolean canceled = false;

    /**
     * fileHash is handed to HttpUtils and comes back in onComplete for the MD5 check; an
     * IOException is shown as a network error.
     */
    public void startDownload(String downloadUrl, String fileHash) {
        SimpleThreadPool.getInstance().execute(() -> {
            try {
                HttpUtils.download(downloadUrl, downloadPath.concat(File.separator).concat(downloadName), fileHash, onProgressListener);
            } catch (IOException e) {
                LogFactory.otherLogger.error("DownloadDialog:" + e.getMessage());
                Platform.runLater(() -> {
                    prompt_tv.setText("网络异常，下载失败");
                });
            }
        });
    }

    /**
     * The script gets the unzipped folder and this process id, e.g. "sh upgrade.sh ../temp/upgrade
     * 1234" on non-Windows systems.
     */
    private void startUpgradeProgram(String destPath) {
        try {
            String command = "";
            if (OSInfo.getOSname() == EPlatform.Windows) {
                command = String.format("cmd /c start /B upgrade.bat %s %s", destPath, ProcessIdUtil.getProcessId());
            } else {
                command = String.format("sh upgrade.sh %s %s", destPath, ProcessIdUtil.getProcessId());
            }
            Runtime.getRuntime().exec(command);
        } catch (IOException e) {
            e.printStackTrace();
            LogFactory.otherLogger.error(e.getMessage());
            Platform.runLater(() -> {
                prompt_tv.setText("启动升级程序失败");
            });
        }
    }

    private OnProgressListener onProgressListener = new OnProgressListener() {
        @Override
        public void onProgress(long current, long total) {
            Platform.runLater(() -> {
                // Integer percent truncates, e.g. 1023 of 2048 bytes gives 49, and the bar then
                // shows 0.49.
                int progress = (int) (current * 100 / total);
                tv_progress.setText(progress + "%");
                upgrade_Pb.setProgress(((double) progress) / 100);
            });
        }

        @Override
        public void onComplete(String filePath, String fileHash) {
            if (canceled)
                return;
            File file = new File(filePath);
            String fileMD5 = MD5Util.getFileMD5String(file);
            // the expected hash may come without its leading zeros
            String newFileMD5 = fileMD5.replaceAll("^(0+)", "");
            // Comparison ignores case and accepts either the full computed hash or the hash with
            // its leading zeros removed.
            if (fileHash.equalsIgnoreCase(fileMD5) || fileHash.equalsIgnoreCase(newFileMD5)) {
                try {
                    // Strips the extension to name the extract folder, e.g. ../temp/upgrade.zip
                    // becomes ../temp/upgrade.
                    String destPath = filePath.substring(0, filePath.lastIndexOf("."));
                    // Clears any earlier extract so stale files from a previous download do not
                    // mix with the new ones.
                    FileUtils.deleteDir(destPath);
                    FileUtils.unZip(file, destPath);
                    // Launch failures are only shown in prompt_tv, yet the dialog is still closed
                    // by the next step.
                    startUpgradeProgram(destPath);
                    Platform.runLater(() -> {
                        close();
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    Platform.runLater(() -> {
                        prompt_tv.setText("解压失败");
                    });
                }
            } else {
                Platform.runLater(() -> {
                    prompt_tv.setText("下载失败,MD5不一致");
                });
            }
        }
    };

    /**
     * Only sets the flag; a later onComplete then returns without checking or unzipping the file.
     */
    public void cancelDownload() {
        canceled = true;
    }
}
