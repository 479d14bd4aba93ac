package com.dorrelio.admanager.worker;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes the activity's lifecycle on to every registered worker. It remembers whether the activity
 * is started and resumed, because the ad manager may create its workers only after the consent
 * answer, when the activity already runs: those workers then get start and resume with their
 * create.
 */
public class WorkerManager {
    /**
     * Created on first use without locking, so all calls belong on one thread, the main thread for
     * lifecycle calls.
     */
    private static WorkerManager m_singleton;

    public static WorkerManager getInstance() {
        if (m_singleton == null) {
            m_singleton = new WorkerManager();
        }
        return m_singleton;
    }

    private final List<Worker> m_workers = new ArrayList<>();
    private boolean m_started;
    private boolean m_resumed;

    public void registerWorker(Worker worker) {
        // Duplicates are not checked: a worker added twice gets every hook twice. A worker added
        // after onCreate gets no create call.
        m_workers.add(worker);
    }

    public void onCreate(Activity activity) {
        for (Worker worker : m_workers) {
            worker.onActivityCreate(activity);
        }
        // Workers created after the activity is running catch up here in lifecycle order: create,
        // then start, then resume.
        if (m_started) {
            for (Worker worker : m_workers) {
                worker.onActivityStart(activity);
            }
        }
        if (m_resumed) {
            for (Worker worker : m_workers) {
                worker.onActivityResume(activity);
            }
        }
    }

    public void onStart(Activity activity) {
        m_started = true;
        for (Worker worker : m_workers) {
            worker.onActivityStart(activity);
        }
    }

    public void onResume(Activity activity) {
        m_resumed = true;
        for (Worker worker : m_workers) {
            worker.onActivityResume(activity);
        }
    }

    public void onPause(Activity activity) {
        // Cleared on pause, and m_started on stop, so a later onCreate replays only the states the
        // activity is still in.
        m_resumed = false;
        for (Worker worker : m_workers) {
            worker.onActivityPause(activity);
        }
    }

    public void onStop(Activity activity) {
        m_started = false;
        for (Worker worker : m_workers) {
            worker.onActivityStop(activity);
        }
    }

    /**
     * The workers stay registered; a recreated activity's onCreate sends create to the same
     * workers again.
     */
    public void onDestroy(Activity activity) {
        for (Worker worker : m_workers) {
            worker.onActivityDestroy(activity);
        }
    }

    /**
     * Stops at the first worker that takes the back press.
     */
    public boolean onBackPressed(Activity activity) {
        // Registration order decides which worker is offered the back press first.
        for (Worker worker : m_workers) {
            if (worker.onActivityBackPressed(activity)) {
                return true;
            }
        }
        return false;
    }
}
