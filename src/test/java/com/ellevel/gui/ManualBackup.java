package com.ellevel.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ellevel.R;
import com.ellevel.utils.Utils;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** For the cloud tests: a backup of the user dictionary started as the Backup tab starts one. */
public final class ManualBackup {
    private ManualBackup() {
    }

    /** Opens FileResultsView with the extras BackupFragment.runBackup puts and returns the new backup's name. */
    public static String run() {
        Context app = RuntimeEnvironment.getApplication();
        return run(new Intent(app, FileResultsView.class).putExtra("backup", true).putExtra("words", true));
    }

    /** Runs the backup that the intent (for FileResultsView) asks for and returns the new backup's name. */
    public static String run(Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        List<String> before = Utils.getBackupsFileNames(app);
        FileResultsView results = Robolectric.buildActivity(FileResultsView.class, intent).setup().get();
        TextView text = results.findViewById(R.id.resultsText);
        String created = app.getString(R.string.backupCreated, "").trim();
        waitUntil(() -> text.getText().toString().contains(created));
        List<String> after = Utils.getBackupsFileNames(app);
        after.removeAll(before);
        assertEquals(1, after.size());
        return after.get(0);
    }

    /** Presses Start on MainActivity's Backup tab, then a cloud's button in the no-cloud warning; returns what it starts. */
    public static Intent fromNoCloudWarning(int button, Class<?> screen) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.startbutton).performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        return started(main, screen);
    }

    /** Waits until the activity has started the given screen and returns its intent. */
    public static Intent started(Activity from, Class<?> screen) {
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            for (Intent next; found[0] == null && (next = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs the main looper (and its clock) until the condition holds, for up to about half a minute. */
    public static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i > 1500) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
