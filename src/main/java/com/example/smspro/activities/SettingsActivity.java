package com.example.smspro.activities;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;

import com.example.smspro.R;

/**
 * Класс SettingActivity
 * наследуется от AppCompatActivity
 */
public class SettingsActivity extends AppCompatActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity);
		//Загрузим SettingsFragment
		if (savedInstanceState == null) {
			// Added only on first creation; after recreation the fragment manager restores the
			// existing fragment, and adding it again would duplicate it.
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			//загружает ПРЕДПОЧТЕНИЯ в лутовский контейнер
			fragmentTransaction.replace(R.id.settings, new SettingsFragment());
			fragmentTransaction.commit();
		}
		//Покажем кнопку с заголовка меню опций
		ActionBar actionBar = getSupportActionBar();
		// Null when there is no title bar; then the up button is skipped.
		if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
	}
	/**
	 * Класс SettingsFragment
	 * фрагмент настроек приложения
	 */
	public static class SettingsFragment extends PreferenceFragmentCompat {
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			//Установим XML ПРЕДПОЧТЕНИЙ, видимых для пользователя
			setPreferencesFromResource(R.xml.root_preferences, rootKey);
		}
	}
}
