/*
 * Checks three small pieces with no server. MainActivity shows its search layout only after the
 * device area is tapped. LineAccelerometerChartActivity counts averages only while started, runs a
 * timed capture, writes a log file and unregisters on destroy. The Test program prints a count.
 * Sensors are added to the shadow sensor manager before the chart is built, and feed sends the
 * same reading to its listeners n times.
 */
package com.obdenor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zuipro.obdenor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        // The search layout is not inflated until the tap.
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
        // Both sensors are added before the activity is built, so it can find them when it
        // registers.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        ActivityController<LineAccelerometerChartActivity> screen = Robolectric.buildActivity(LineAccelerometerChartActivity.class).setup();
        LineAccelerometerChartActivity chart = screen.get();
        TextView points = (TextView) chart.findViewById(R.id.pointNumber);
        // The label before any sample is counted, used as the baseline.
        String idle = points.getText().toString();

        feed(sensors, accelerometer, 40);           // paused: nothing counted
        assertEquals(idle, points.getText().toString());
        chart.findViewById(R.id.curve_chart).performClick();
        feed(sensors, accelerometer, 32);           // 31 samples make one average
        assertEquals("1个减去重力:0", points.getText().toString());
        // A second click stops counting, so 40 more samples leave the count at 1.
        chart.findViewById(R.id.curve_chart).performClick();
        feed(sensors, accelerometer, 40);
        assertEquals("1个减去重力:0", points.getText().toString());

        // a capture: the start button opens a 30 s window; the first average after it ends the capture
        Button start = (Button) chart.findViewById(R.id.startBtn);
        start.performClick();
        feed(sensors, accelerometer, 31);
        // Moves the clock 31 s, past the 30 s window, so the next average ends the capture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        feed(sensors, accelerometer, 31);
        assertTrue(start.getText().toString().startsWith("采集:"));
        // a calibration field left empty changes nothing
        ((EditText) chart.findViewById(R.id.bdTxt)).setText("");
        chart.findViewById(R.id.bdBtn).performClick();

        // The program's log file lives under Logs in the app's external files directory; both the
        // start entry and the capture result must be in it.
        File log = new File(context.getExternalFilesDir(null), "Logs/hello_file.txt");
        String written = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(written.contains("启动："));
        assertTrue(written.contains("采集结果："));
        screen.destroy();
        // Destroying the screen removes the chart from the sensor listeners.
        assertFalse(shadowOf(sensors).hasListener(chart));
    }

    private static void feed(SensorManager sensors, Sensor sensor, int n) {
        for (int i = 0; i < n; i++) {
            // Each event carries x 1, y 0 and z 9.8.
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{1f, 0f, 9.8f}).build());
        }
    }

    @Test
    public void testProgramPrintsTheCountInTheTitle() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Output goes to a UTF-8 buffer with autoflush; the finally block restores System.out even
        // if main throws.
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            com.obdenor.Test.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // The match is exact, so the output must be "13" with no newline.
        assertEquals("13", buffer.toString("UTF-8"));
    }
}
