package app.activity.result;

/** Base of the launchers that start an activity-result contract through a LauncherRegistry. */
public abstract class ResultLauncher {
}
