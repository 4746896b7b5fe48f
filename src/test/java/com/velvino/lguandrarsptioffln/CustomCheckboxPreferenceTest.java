/*
 * Binds a CustomCheckboxPreference to a view inflated from its own layout, and checks that the
 * title is set and is no longer held to one line. The context stacks the app theme and the
 * preference theme overlay, which the layout's attributes need.
 */
package com.velvino.lguandrarsptioffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
    @Test
    public void titleWrapsAfterBinding() {
        Context context = new ContextThemeWrapper(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme),
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle(R.string.app_name);
        View item = LayoutInflater.from(context).inflate(preference.getLayoutResource(), new FrameLayout(context), false);
        TextView title = item.findViewById(android.R.id.title);
        // The title is forced to one line first, so the check below shows that binding lifted the
        // limit.
        title.setSingleLine(true);

        // createInstanceForTests wraps the inflated view, so onBindViewHolder can run without a
        // RecyclerView.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));

        assertEquals("Audio Player", title.getText().toString());
        assertTrue(title.getMaxLines() > 1);
    }
}
