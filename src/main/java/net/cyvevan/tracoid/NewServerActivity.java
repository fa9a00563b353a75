/*
 * Adds a new Trac server. It reuses the shared form and validation, builds a TracServer from the
 * fields, and hands it to SaveServerTask, which probes the server and persists it.
 */
package net.cyvevan.tracoid;

import net.cyvevan.tracoid.forms.InvalidInputException;

public class NewServerActivity extends ServerDetailsActivity {
    protected static final String TAG = "NewServerActivity";
    
    @Override
    protected int getLayoutId () {
        return R.layout.activity_new_server;
    }

    @Override
    protected void save () throws InvalidInputException {
        // Throws InvalidInputException when any field fails validation, so no TracServer is built
        // from bad input.
        super.save();
        String name = field_name.getText().toString();
        String uri = field_uri.getText().toString();
        String username = null;
        String password = null;
        boolean anonymous = field_anonymous.isChecked();
        // Anonymous access stores null credentials, which the edit screen later reads back as the
        // anonymous flag.
        if (!anonymous) {
            username = field_username.getText().toString();
            password = field_password.getText().toString();
        }
        TracServer server = new TracServer(database, name, uri, username,
            password);
        new SaveServerTask().execute(server);
    }
}
