/*
 * Runs an in-place upgrade from a JavaFX window and reports it in a console area, a progress bar
 * and a status text. setArgs stores the upgrade file path and the main program's process id.
 * startUpgrade then runs a pool task that stops that process and calls Updater.update. Updater
 * reports back through progressListener, which moves to the FX thread; operation 99 ends in a
 * success dialog that relaunches the main program and exits. A failed task opens an error dialog
 * whose OK restores the backup, and a failed restore's OK exits.
 */
package com.sf.isort.upgrade.control;

import com.jfoenix.utils.JFXUtilities;
import com.sf.isort.support.log.LogFactory;
import com.sf.isort.support.thread.SimpleThreadPool;
import com.sf.isort.support.utils.ProcessUtils;
import com.sf.isort.upgrade.common.Constant;
import com.sf.isort.upgrade.listener.ProgressListener;
import com.sf.isort.upgrade.update.Updater;
import com.sf.isort.upgrade.utils.FileUtil;
import com.sf.isort.upgrade.utils.os.EPlatform;
import com.sf.isort.upgrade.utils.os.OSInfo;

import java.io.IOException;
import java.util.Optional;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.text.Text;

import org.apache.commons.lang3.StringUtils;

public class MainController {

    public TextArea console_area;
    public ProgressBar upgrade_pb;
    public Text indicator_desc;
    public Button start_btn;
    public Button cancel_btn;

    /**
     * Created in initialize, so startUpgrade only works after the FXML loader has called
     * initialize.
     */
    private Updater updater = null;

    private String path ="";
    /**
     * -1 means no main process was passed in, so startUpgrade skips the kill step.
     */
    private int processId = -1 ;

    @FXML
    protected void initialize() {
        updater = new Updater(progressListener);
    }

    public void setArgs(String path, int mainProcessId)
    {
        this.path = path;
        this.processId = mainProcessId;
        appendText("安装路径：" + path);
        LogFactory.otherLogger.info("upgrade path:" + path);
        appendText("进程" + processId);
    }

    @FXML
    private void startUpgrade() {
        // With no file at the path, an error dialog is shown and the start button stays enabled so
        // the user can retry.
        if (!FileUtil.checkFileExist(path)) {
            showDialog("未找到升级文件" + path);
            return;
        }

        // Disabled before the task starts so a second click cannot launch a parallel update; it is
        // never re-enabled here.
        start_btn.setDisable(true);
        SimpleThreadPool.getInstance().execute(new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                if (processId != -1) {
                    appendText("正在关闭进程 " + processId);
                    appendText("正在等待主程序关闭，请在15秒内手动关闭...");
                    // The 15 passed here matches the 15-second manual close window announced in
                    // the message just above.
                    ProcessUtils.forceKill(processId, 15);
                    appendText("主程序已关闭，正在更新 ...");
                }
                updater.update(path);
                return null;
            }

            @Override
            protected void failed() {
                // Task calls failed on the FX thread, so the blocking dialog and the rollback it
                // may trigger run there.
                showErrorDialog(true, getException().getMessage());
            }
        });

    }

    /**
     * Safe to call from any thread because the console write is posted to the FX thread; null or
     * empty text is dropped, and a missing trailing newline is added.
     */
    public void appendText(String text){
        if(StringUtils.isEmpty(text))
            return;

        StringBuilder sb = new StringBuilder(text);
        if(!text.endsWith("\n")){
            sb.append("\n");
        }

        LogFactory.otherLogger.info("upgrade progress:" + text);

        JFXUtilities.runInFX(()->console_area.appendText(sb.toString()));
    }


    /**
     * Restores the previous version only if the backup directory exists; success leads to the
     * relaunch-and-exit path of showSuccessDialog.
     */
    private void rollback()
    {
        if(!FileUtil.checkFileExist(Constant.BACKUP_DIR_PATH)) {
            showDialog("未找到备份文件");
            return;
        }

        try {
            updater.rollback();
        } catch (IOException e) {
            LogFactory.otherLogger.error("rollback error",e);
            showErrorDialog(false,e.getMessage());
            return;
        }

        showSuccessDialog("还原成功");
    }

    private void showSuccessDialog(String text)
    {
        Alert alert = new Alert(AlertType.INFORMATION);
        alert.setTitle("提示");
        alert.setHeaderText(text);
        Optional<ButtonType> result =  alert.showAndWait();
        // Closing the dialog any way other than OK leaves the application running without
        // relaunching.
        if (result.isPresent() && ButtonType.OK == result.get()) {
            try {
                if(OSInfo.getOSname() == EPlatform.Windows)
                    Runtime.getRuntime().exec("cmd /c start /B isort.exe");
                else {
                    Runtime.getRuntime().exec("sh startup.sh");
                }
            } catch (IOException e) {
                // If isort.exe cannot be started, startup.bat is tried instead on Windows; other
                // systems run startup.sh on both attempts.
                LogFactory.otherLogger.info(e.getMessage());
                try {
                    if(OSInfo.getOSname() == EPlatform.Windows)
                        Runtime.getRuntime().exec("cmd /c start /B startup.bat");
                    else {
                        Runtime.getRuntime().exec("sh startup.sh");
                    }
                } catch (IOException e1) {
                    LogFactory.otherLogger.info(e1.getMessage());
                }
            } finally {
                // Exits whether or not either launch command succeeded.
                forceExit();
            }
        }
    }

    private void showErrorDialog(boolean isUpgrade,String errorMsg)
    {
        Alert alert = new Alert(AlertType.ERROR);
        alert.setTitle("提示");
        String text = "";
        if(isUpgrade)
            text = "升级失败，还原到上个版本";
        else
            text = "还原失败";
        alert.setHeaderText(text);
        alert.setContentText(errorMsg);
        Optional<ButtonType> result =  alert.showAndWait();
        // OK after a failed upgrade starts rollback; OK after a failed rollback ends the process.
        if (result.isPresent() && ButtonType.OK == result.get()) {
            if(isUpgrade)
                rollback();
            else
                forceExit();
        }
    }

    private void showDialog(String text)
    {
        Alert alert = new Alert(AlertType.ERROR);
        alert.setTitle("提示");
        alert.setHeaderText(text);
        alert.show();
    }


    public void updateProgress(String text, double progress) {
        upgrade_pb.setProgress(progress);
        indicator_desc.setText(text);
    }

    private ProgressListener progressListener = new ProgressListener() {

        @Override
        public void onProgress(int opType, String name, long current, long total) {
            // Updater may call this from its worker thread, so all UI changes are posted to the FX
            // thread.
            Platform.runLater(() -> {
                // 99 marks a finished upgrade
                if (opType == 99) {
                    updateProgress("升级成功", 1.0);
                    appendText("升级完成，请重启应用");
                    showSuccessDialog("升级成功");
                } else {
                    String type = getType(opType);
                    // The fraction is current over total, e.g. 3 of 12 files gives 0.25 on the
                    // bar.
                    updateProgress("正在" + type + "...", (double) current / total);
                    appendText(type + ":" + name);
                }
            });

        }
    };

    /**
     * Maps an operation code to its label; any code other than 0 to 4 yields an empty label.
     */
    private String getType(int opType){
        switch (opType) {
            case 0:
                return "删除";
            case 1:
                return "复制";
            case 2:
                return "压缩";
            case 3:
                return "解压";
            case 4:
                return "备份";
        }
        return "";
    }


    public void cancel(ActionEvent actionEvent) {
        forceExit();
    }


    private void forceExit()
    {
        System.exit(0);
    }
}
