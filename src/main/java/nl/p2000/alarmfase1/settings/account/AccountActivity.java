/*
 * Runs the account screen, where the user enters an email and password to sign in, create an
 * account or ask for a password reset. A button click hides the keyboard and picks one of three
 * methods. Each method runs an AccountManager call in an AsyncTask and turns the outcome into a
 * message string, which is shown as a short toast. The email and password fields and the shared
 * callsManager are read from the background tasks, so onCreate must have set them first. A sign-in
 * that succeeds closes the screen, and a new account moves on to the subscription screen.
 */
package nl.p2000.alarmfase1.settings.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import nl.p2000.alarmfase1.Alarmfase1;
import nl.p2000.alarmfase1.R;
import nl.p2000.alarmfase1.managers.AccountManager;
import nl.p2000.alarmfase1.managers.CallsManager;
import nl.p2000.alarmfase1.settings.SubscriptionActivity;

public class AccountActivity extends Activity implements View.OnClickListener{
	private Context context;
	private EditText et_email;
	private EditText et_password;
	/**
	 * Static, so every instance shares it; each onCreate overwrites it with the application's
	 * callsManager.
	 */
	static private CallsManager callsManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// Set before the buttons are bound, so no task can run while it is still unset.
		callsManager = ((Alarmfase1)getApplication()).callsManager;
		
		//Set up the actionbar with a back button and title
		getActionBar().setIcon(android.R.color.transparent);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle("Account");
		
		//Set the view to the account layout
		setContentView(R.layout.account);
		
		// Bind Buttons
		findViewById(R.id.account_signup).setOnClickListener(this);
		findViewById(R.id.account_singin).setOnClickListener(this);
		findViewById(R.id.account_forgot).setOnClickListener(this);
		
		//Get editviews for email and password
		et_email = (EditText)findViewById(R.id.account_email);
		et_password = (EditText)findViewById(R.id.account_password);
		
	
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for any item other than home; for home the screen is finished and the result
		// comes from super.
		boolean onOptionsItemSelected = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			onOptionsItemSelected = super.onOptionsItemSelected(item);
			break;
		}
		return onOptionsItemSelected;
	}
	
    @Override
    public void onBackPressed() {
        // Only finishes the screen and never calls super.
        this.finish();
    }
    
    
    public void moveToSub(){
        Intent toAnotherActivity = new Intent(this, SubscriptionActivity.class);
        // Request code 0 is passed but nothing here reads a result.
        startActivityForResult(toAnotherActivity, 0);
    	finish();
    }
    
	@Override
	public void onClick(View view) {
		InputMethodManager imm = (InputMethodManager)AccountActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard from whichever view has focus before the action starts.
		imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		
    	// Views with any other id reach no case and do nothing.
    	switch(view.getId()){
    		case R.id.account_signup:
        		create();	
    			break;
    		case R.id.account_singin:
	    		signin();
    			break;
    		case R.id.account_forgot:
    			forget();
    			break;
    	}
	}
	
	public void forget(){
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			
			@Override
			protected String doInBackground(Void... params) {
				// The default message is left only when an exception other than AccountException
				// is thrown; an AccountException supplies its own text instead.
				String message = "Er is iets fout gegaan";
				try{
					AccountManager accountManager = new AccountManager(context);
					accountManager.forgot(et_email.getText().toString());
					// Reached only when forgot returns without throwing.
					message = "Je wachtwoord is verstuurd.";
				}catch (AccountManager.AccountException e){
					message = e.getMessage();
				}catch (Exception e) {
					
				}
					
				return message;
			}
			
			@Override
			protected void onPostExecute(String message) {
				// Runs on the main thread with whichever message doInBackground returned.
				Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
                toast.show();
			}
		};
		
		// The null parameters are never read; doInBackground takes its input from the fields.
		task.execute((Void) null, null, null);
	}
	
	public void signin(){
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			
			@Override
			protected String doInBackground(Void... params) {
				String message = "Er is iets fout gegaan";
				try{
					AccountManager accountManager = new AccountManager(context);
					accountManager.signin(et_email.getText().toString(), et_password.getText().toString());
					// Settings are fetched and the screen closed only when signin returns without
					// throwing, so a failed sign-in keeps the form open. A failed fetch does not
					// undo the sign-in.
					try{
						callsManager.getSettings();
					}catch (Exception e) {
						
					}
					onBackPressed();
					// The success text is set after the close request, so an exception thrown by
					// onBackPressed would leave the default message.
					message = "Inloggen gelukt";
					
				}catch (AccountManager.AccountException e){
					message = e.getMessage();
				}catch (Exception e) {
					
				}
					
				return message;
			}
			
			@Override
			protected void onPostExecute(String message) {
				Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
                toast.show();
			}
		};
		
		task.execute((Void) null, null, null);
	}
	
	public void create(){
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			
			@Override
			protected String doInBackground(Void... params) {
				String message = "Er is iets fout gegaan";
				try{
					AccountManager accountManager = new AccountManager(context);
					// register the new account
					accountManager.create(et_email.getText().toString(), et_password.getText().toString());
					// A failed fetch does not undo the account that now exists.
					try{
						callsManager.getSettings();
					}catch (Exception e) {
						
					}
					// Runs only after create and the settings fetch have returned, so a rejected
					// account never leaves this screen.
					moveToSub();
					message = "Account aanmaken gelukt";
				}catch (AccountManager.AccountException e){
					message = e.getMessage();
				}catch (Exception e) {
					
				}
					
				return message;
			}
			
			@Override
			protected void onPostExecute(String message) {
				// Shows the success text, the error from AccountException, or the default message.
				Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
                toast.show();
			}
		};
		
		task.execute((Void) null, null, null);
	}


	
}
