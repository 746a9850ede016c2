package com.example.smspro.activities;

import android.os.Bundle;

import androidx.fragment.app.a_2;
import androidx.fragment.app.b0_2;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.b_2;

import com.example.smspro.R;

import compat.CompatActivity;
import compat.TitleBar;

/**
 * Класс SettingActivity
 * наследуется от CompatActivity
 */
public class SettingsActivity extends CompatActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity);
		//Загрузим SettingsFragment
		if (savedInstanceState == null) {
			// Added only on first creation; after recreation the fragment manager restores the
			// existing fragment, and adding it again would duplicate it.
			b0_2 fragmentManager = l.a.f;
			a_2 fragmentTransaction = new a_2(fragmentManager);
			//загружает ПРЕДПОЧТЕНИЯ в лутовский контейнер
			fragmentTransaction.d(R.id.settings, new SettingsFragment());
			fragmentTransaction.f();
		}
		//Покажем кнопку с заголовка меню опций
		TitleBar actionBar = getTitleBar();
		// Null when there is no title bar; then the up button is skipped.
		if (actionBar != null) actionBar.setUpButtonShown(true);
	}
	/**
	 * Класс SettingsFragment
	 * фрагмент настроек приложения
	 */
	public static class SettingsFragment extends b_2 {
		@Override
		public void m0(Bundle savedInstanceState, String rootKey) {
			//Установим XML ПРЕДПОЧТЕНИЙ, видимых для пользователя
			androidx.preference.e_2 fragment = X;
			// X is set in super.onCreate; calling earlier throws.
			if (fragment == null)
				throw new RuntimeException("This should be called after super.onCreate.");
			PreferenceScreen inflatedScreen = fragment.d(a0(), R.xml.root_preferences, null);
			Preference root = inflatedScreen;
			// A non-null rootKey selects a nested screen, which must be a PreferenceScreen or an
			// IllegalArgumentException is thrown.
			if (rootKey != null) {
				root = inflatedScreen.C(rootKey);
				if (!(root instanceof PreferenceScreen))
					throw new IllegalArgumentException(androidx.activity.b_2.h("Preference object with key ", rootKey,
							" is not a PreferenceScreen"));
			}
			PreferenceScreen preferenceScreen = (PreferenceScreen) root;
			//используем данный контейнер для управления ПРЕДПОЧТЕНИЯМИ
			androidx.preference.e_2 preferenceManager = X;
			PreferenceGroup oldRoot = preferenceManager.h;
			boolean hasChanged = false;
			// Setting the same screen again changes nothing; a different old root gets r() before
			// it is replaced.
			if (preferenceScreen != oldRoot) {
				if (oldRoot != null) oldRoot.r();
				preferenceManager.h = preferenceScreen;
				hasChanged = true;
			}
			// Only after a change; hasMessages keeps a second message 1 from being queued on c0
			// while a0 is true.
			if (hasChanged && preferenceScreen != null) {
				Z = true;
				if (a0 && !c0.hasMessages(1))
					c0.obtainMessage(1).sendToTarget();
			}
		}
	}
}
