package com.example.smspro;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.smspro.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void emptyHistoryShowsHeaderWithEmptyText() throws Exception {
        Phone.ready();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        RecyclerView list = c.get().findViewById(R.id.recyclerview);
        list.measure(0, 0); list.layout(0, 0, 1000, 2000);
        assertEquals(1, list.getAdapter().getItemCount());
        TextView header = list.getChildAt(0).findViewById(R.id.tvMessageItemHeader);
        assertEquals("Chưa có tin nhắn nào", header.getText().toString());
    }
}
