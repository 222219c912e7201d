/*
 * Behaves exactly like HttpRequestTask, sending only the parameters the caller passes, with
 * nothing added.
 */
package app.net;

import java.util.Map;

public class SimpleHttpTask extends HttpRequestTask {
    public SimpleHttpTask(ResultCallback callback) {
        super(callback);
    }

    @Override
    public Map<String, String> doInBackground(Map<String, String>... maps) {
        return super.doInBackground(maps);
    }
}
