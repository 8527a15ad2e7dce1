package com.obdenor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import com.zuipro.obdenor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The small screens and programs (J44, J45, J48). */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void mainActivitySwapsInTheSearchLayoutOnATap() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(main.findViewById(R.id.content_frame_main));
        assertNull(main.findViewById(R.id.search_title));
        main.findViewById(R.id.device_content_layout).performClick();
        assertEquals("正在搜索...", ((TextView) main.findViewById(R.id.search_title)).getText().toString());
    }

    @Test
    public void accelerometerChartCountsAveragesOnlyWhileStarted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        LineAccelerometerChartActivity chart = Robolectric.buildActivity(LineAccelerometerChartActivity.class).setup().get();
        TextView points = (TextView) chart.findViewById(R.id.pointNumber);
        String idle = points.getText().toString();

        feed(sensors, accelerometer, 40);           // paused: nothing counted
        assertEquals(idle, points.getText().toString());
        chart.findViewById(R.id.curve_chart).performClick();
        feed(sensors, accelerometer, 32);           // 31 samples make one average
        assertEquals("1个减去重力:0", points.getText().toString());
        chart.findViewById(R.id.curve_chart).performClick();
        feed(sensors, accelerometer, 40);
        assertEquals("1个减去重力:0", points.getText().toString());

        File log = new File(context.getExternalFilesDir(null), "Logs/hello_file.txt");
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("启动："));
    }

    private static void feed(SensorManager sensors, Sensor sensor, int n) {
        for (int i = 0; i < n; i++) {
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{1f, 0f, 9.8f}).build());
        }
    }

    @Test
    public void testProgramPrintsTheCountInTheTitle() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            com.obdenor.Test.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("13", buffer.toString("UTF-8"));
    }
}
