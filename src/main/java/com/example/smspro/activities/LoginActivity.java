/*
 * Shows a login form filled in from saved LoginInfo and checks the entered customer code and email
 * when login is pressed. A valid pair is written back into LoginInfo and handed to FirstConnect
 * through its static connectInfo field. A one-time FirstConnect work request is then built that
 * needs a connected network, its state is observed with CompositeCallback, and it is enqueued.
 */
package com.example.smspro.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import app.db.CompositeCallback;
import app.ui.listeners.ButtonClickListener;
import app.ui.listeners.EmailDomainFocusListener;

import com.example.smspro.R;
import com.example.smspro.utils.FirstConnect;

import device.LoginInfo;
import device.TelephonyAccess;

/** Класс главной формы авторизации */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
	
	public final static int INITIAL_MODE = 0;

	public LoginInfo loginCredentials;
	public WorkManager workManager;
	public String customerCode, email;
	public EditText customerCodeInput, emailInput;
	public TextView errorText;
	public Button loginButton, cancelButton;

	@SuppressLint("SetTextI18n")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		workManager = WorkManager.getInstance(LoginActivity.this);
		// pruneWork removes the records of finished work before this screen starts observing a new
		// request.
		workManager.pruneWork();

		//Чтение данных авторизации ранее использованных для входа
		loginCredentials = new LoginInfo(this, new TelephonyAccess(LoginActivity.this, MainActivity.Companion.getSharedStatus()));
		// These start as the saved values and are replaced by the trimmed inputs on each click.
		customerCode = loginCredentials.customerCode;
		email = loginCredentials.email;
	
		// Укажем заголовок окна
		setTitle("Kết nối phần mềm");
			
		customerCodeInput = findViewById(R.id.edtMaKHLogin);
		emailInput = findViewById(R.id.edtCodeLogin);
		errorText = findViewById(R.id.tvErrorLogin);
		loginButton = findViewById(R.id.btnLogin);
		cancelButton = findViewById(R.id.btnCancelLogin);
		
		cancelButton.setOnClickListener(new ButtonClickListener(this,0));
		loginButton.setOnClickListener(this);
		customerCodeInput.setText(customerCode);
		emailInput.setText(email);
		
		emailInput.setOnFocusChangeListener(new EmailDomainFocusListener(this));
			
	}
	
	@Override
	public void onClick(View v) {
		// Trimming makes input of only spaces count as empty.
		customerCode = customerCodeInput.getText().toString().trim();
		email = emailInput.getText().toString().trim();
		
		EditText errHintView;
		// This default message covers both empty-field cases; the format and match checks replace
		// it.
		String errorMessage = "Nhập";
		if (TextUtils.isEmpty(customerCode))
			errHintView = customerCodeInput;
		else if (TextUtils.isEmpty(email))
			errHintView = emailInput;
		else
			if (!email.contains("@")) {
				errHintView = emailInput;
				errorMessage = "Định dạng *@*";
			}
			else if (!email.contains(customerCode)) {
				// The customer code may appear anywhere in the email, and the match is
				// case-sensitive.
				errHintView = emailInput;
				errorMessage = "Không khớp";
			}
			else {
			// While the button is disabled, no further clicks reach onClick, so no second request
			// is enqueued.
			loginButton.setEnabled(false);
			cancelButton.setVisibility(View.VISIBLE);
			 
		    Constraints.Builder constraintsBuilder = new Constraints.Builder();
		    // WorkManager holds the request until a network connection is available.
		    constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
		    Constraints connectedConstraints = constraintsBuilder.build();

		    OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(FirstConnect.class);
		    requestBuilder.setConstraints(connectedConstraints);
		    requestBuilder.addTag("LoginActivity");
		    WorkRequest connectRequest = requestBuilder.build();
			    
			loginCredentials.customerCode = customerCode;
			loginCredentials.email = email;
			     
			// The credentials are placed in the static field before enqueue, so they are set
			// before the worker can start.
			FirstConnect.connectInfo = loginCredentials;
		    // The observer is tied to this activity's lifecycle and receives state changes for
		    // this request's id only.
		    workManager.getWorkInfoByIdLiveData(connectRequest.getId()).observe(this, new CompositeCallback(
				LoginActivity.this, 2));

		    workManager.enqueue(connectRequest);
			// Returning here skips setError, which runs only after a failed check.
			return;     
		}
		errHintView.setError(errorMessage);
	}
		
	public void huongDanKetNoi(View view) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://smsvendor.example/connect-guide.html")));
	}

}
