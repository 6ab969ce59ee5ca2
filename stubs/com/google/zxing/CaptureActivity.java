/*
 * Stand-in for the barcode scanner screen. There is no camera here: the code is typed into a text
 * field (id android.R.id.edit) and OK (id android.R.id.button1) returns it as the "code" extra.
 */
package com.google.zxing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity implements View.OnClickListener {

    private EditText etCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Scan code");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        etCode = new EditText(this);
        etCode.setId(android.R.id.edit);
        etCode.setHint("Code");
        etCode.setSingleLine(true);
        layout.addView(etCode);
        Button btnOK = new Button(this);
        btnOK.setId(android.R.id.button1);
        btnOK.setText("OK");
        btnOK.setOnClickListener(this);
        layout.addView(btnOK);
        setContentView(layout);
    }

    @Override
    public void onClick(View v) {
        String code = etCode.getText().toString().trim();
        if (code.length() == 0) {
            etCode.setError("Code");
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("code", code);
        setResult(RESULT_OK, intent);
        finish();
    }
}
