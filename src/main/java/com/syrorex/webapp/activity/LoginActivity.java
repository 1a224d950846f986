/*
 * A login screen. Its button sends the typed user id and password, with SwingVariable.APP_ID and
 * false as the last argument, to SwingCommonClient.loginToUser, then closes the screen.
 */
package com.syrorex.webapp.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.syrorex.network.SwingCommonClient;
import com.syrorex.webapp.R;
import com.syrorex.webapp.system.resource.SwingVariable;

/**
 * Logs a user of the app builder's server in with a user id and password.
 */
public class LoginActivity extends AppCompatActivity {
    public EditText userIdEdit;
    public EditText passwordEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        userIdEdit = findViewById(R.id.login_user_id);
        passwordEdit = findViewById(R.id.login_password);
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SwingCommonClient.loginToUser(LoginActivity.this, userIdEdit.getText().toString(),
                        passwordEdit.getText().toString(), SwingVariable.APP_ID, false);
                // The screen closes as soon as loginToUser returns, whatever that call does with
                // its outcome.
                finish();
            }
        });
    }
}
