/*
 * Recreates the dashboard activity, reached back through the ApplyLocaleRunnable and
 * LocaleProfileRunnable that queued it.
 */
package ae.pelmebex.stc.activities;

class RecreateActivityRunnable implements Runnable {
    RecreateActivityRunnable(final ApplyLocaleRunnable _outer) {
        outer = _outer;
    }

    @Override
    public void run() {
        outer.outer.activity.recreate();
    }

    final ApplyLocaleRunnable outer;
}
