package com.garnelor.breakdownservicedriverapp.onboarding;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.TestBackend;
import com.garnelor.breakdownservicedriverapp.activity.*;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

public class ScratchShots {
    public static void main(String[] a) {
        org.junit.runner.Result r = new JUnitCore().run(Shots.class);
        for (org.junit.runner.notification.Failure f : r.getFailures()) System.out.println(f.getTrace());
        System.exit(0);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Shots {
        static void shot(Activity act, String name) throws Exception {
            View d = act.getWindow().getDecorView();
            Bitmap b = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
            d.draw(new Canvas(b));
            try (FileOutputStream o = new FileOutputStream("/work/build-onboarding/" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        }
        @Test
        public void shots() throws Exception {
            Phone.fresh();
            shot(Robolectric.buildActivity(LoginActivity.class).setup().visible().get(), "login");
            VerifyPhoneNumberActivity v = Robolectric.buildActivity(VerifyPhoneNumberActivity.class).setup().visible().get();
            shot(v, "verify1");
            ((EditText) v.findViewById(R.id.editTextPhoneNumber)).setText("19 876 5432");
            v.findViewById(R.id.buttonVerify).performClick();
            TestBackend.await(() -> v.findViewById(R.id.btnCheckPin) != null);
            org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            shot(v, "verify2");
            SignUpActivity s = Robolectric.buildActivity(SignUpActivity.class).setup().visible().get();
            shot(s, "signup");
            Phone.login("mei@driver.test", "tow2024");
            shot(Robolectric.buildActivity(SelectVehicleActivity.class).setup().visible().get(), "select");
        }
    }
}
