/*
 * Platform-specific services that shared game code calls through one interface. They cover sharing
 * text, device identity and name, native text input and entity-edit dialogs, screen safe insets
 * and cutouts, audio, crash-report data, review prompts and a few environment checks. init
 * supplies the files manager and tablet minimum size before other calls.
 */
package com.fenrivo.mmo;

import com.badlogic.gdx.Audio;
import com.fenrivo.mmo.client.EditEntityListener;
import com.fenrivo.mmo.client.Scenario;
import com.fenrivo.mmo.client.TextInputListener;
import com.fenrivo.mmo.client.TextInputType;
import com.fenrivo.mmo.common.task.TaskExecutor;
import com.fenrivo.mmo.common.util.FilesManager;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;

public interface SystemFunctions {

    void shareString(String text);

    String getUniqueId();

    void toggleNavigationBar();

    String getDeviceName();

    void registerTextInput(final Scenario scene, TaskExecutor taskExecutor, String font, int height, int color);

    void showTextInput(TextInputType type, final TextInputListener listener, String title, String text);

    void showEditEntityDialog(final EditEntityListener listener, V2d size, String value);

    V2d getTextInputSize();

    ArrayList<Integer> getSafeInsets();

    void setCutOut(boolean cutOut);

    Audio getAudio();

    void init(FilesManager filesManager, int tabletMinSize);

    void setCrashData(String key, String value);

    void askForReview();

    int getVPNStatus();

    String getAccessibilityPrograms();

    boolean isEmulator();
}
