/*
 * Plots one accelerometer axis, with gravity removed, as a live curve, shows whether braking is
 * detected, and appends capture results to a log file. onSensorChanged keeps a gravity estimate
 * from gravity-sensor events and blends it with each accelerometer reading. It takes the chosen
 * axis and averages each group of 30 accepted samples into one chart point. The stop flag gates
 * collection and is shared by the start button, chart taps and the sample handler. The other
 * buttons reset the chart through clearPoint before they change the axis, the filter weight or the
 * decision window.
 */
package com.obdenor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import application.App;

import com.zuipro.obdenor.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import third.CurveChart;

@SuppressLint("Registered")
public class LineAccelerometerChartActivity extends Activity implements SensorEventListener {
    private Button bdBtn;
    private TextView cjTxt;
    private Button jqzl;
    private Button bszl;
    private Button fzBtn;
    private EditText fzTxt;
    private Button cjBtn;
    private EditText bdTxt;
    private TextView pointNumber;
    private Button startBtn, btnX, btnY, btnZ;
    private TextView textX, textY, textZ, direction;
    private SensorManager mSensorManager;
    private CurveChart curveChart;
    private Sensor lineMSensor;
    /**
     * Index of the next chart point; collection pauses once it reaches pointNum - 1, and
     * clearPoint resets it to 0.
     */
    private int count = 0;
    /**
     * Share of the old gravity estimate kept on each accelerometer event; the new reading gets 1 -
     * alpha. It is set from bdTxt.
     */
    private float alpha = 0.8F;
    /**
     * Gravity estimate per axis. Gravity-sensor events overwrite it, and accelerometer events
     * low-pass blend into it.
     */
    private float[] gravity = new float[3];
    /**
     * Axis that is drawn: 1 is x and 2 is y; any other value, including 3, selects z.
     */
    private int status = 1;
    private int pointNum = 300; // 每300个点为一组
    /**
     * When nonzero, samples whose magnitude on the chosen axis is below this value are dropped; 0
     * turns the check off.
     */
    private float fz = 0; // 阀值
    private int stop = 0; // 0-暂停，1-开始
    /**
     * Length in milliseconds of the braking decision window, set from cjTxt.
     */
    private long timeshort = 1000; // 1秒
    /**
     * Elapsed-realtime start of the open braking decision window, or 0 when none is open.
     */
    private long lastTime = 0;
    /**
     * Samples waiting to be averaged; only the first avgMax slots are written and read.
     */
    private float[] collect = new float[pointNum];
    private float[] lowCollect = new float[pointNum];
    /**
     * How y feeds into z: 1 subtracts |y| from z, 2 drops any sample with |y| above 0.6, and other
     * values do neither.
     */
    private int zlStatus = 0;
    private long cjTime = 30000; // 采集时长，默认半分钟
    /**
     * Elapsed-realtime start of the running capture, or 0 when no capture is running.
     */
    private long startCjTime = 0;
    /**
     * Comma-separated point values of the running capture, written to the log when the capture
     * ends.
     */
    private String cjData = "";
    /**
     * 1-based position of the next sample in the current group; at avgMax + 1 the group is
     * averaged.
     */
    private int avgCount = 1;
    private int avgMax = 30;
    /**
     * Largest point seen during captures. Nothing here resets it, so it carries across captures
     * and serves as the braking threshold.
     */
    private float cjMax = 0;
    /**
     * Counts of points above (gl) and not above (ungl) cjMax inside one decision window.
     */
    private float gl = 0;
    private float ungl = 0;

    /**
     * Empties the chart and restarts point indexing. A partly filled sample group (avgCount and
     * collect) is kept, so the next point may mix samples from before the reset.
     */
    private void clearPoint() {
        count = 0;
        curveChart.setValue(new float[pointNum]);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.line_accelerometer_activity);
        curveChart = (CurveChart) findViewById(R.id.curve_chart);
        textX = (TextView) findViewById(R.id.lineTextX);
        textY = (TextView) findViewById(R.id.lineTextY);
        textZ = (TextView) findViewById(R.id.lineTextZ);
        direction = (TextView) findViewById(R.id.direction);

        cjTxt = (TextView) findViewById(R.id.cjTxt);
        btnX = (Button) findViewById(R.id.btnX);
        btnY = (Button) findViewById(R.id.btnY);
        btnZ = (Button) findViewById(R.id.btnZ);

        cjBtn = (Button) findViewById(R.id.cjBtn);
        bdTxt = (EditText) findViewById(R.id.bdTxt);
        pointNumber = (TextView) findViewById(R.id.pointNumber);

        bdBtn = (Button) findViewById(R.id.bdBtn);
        startBtn = (Button) findViewById(R.id.startBtn);
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the app's location client for a fix, and opens a capture window of cjTime
                // with collection running.
                App.getAppInstance().getmLocationClient().start();
                App.getAppInstance().getmLocationClient().requestLocation();
                startCjTime = SystemClock.elapsedRealtime();
                stop = 1;
                startBtn.setBackgroundColor(Color.RED);
            }
        });

        cjBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chart is cleared before the window length changes. Text that is not whole
                // milliseconds keeps the old length.
                clearPoint();
                try {
                    timeshort = Long.parseLong(cjTxt.getText().toString());
                } catch (NumberFormatException e) {
                }
            }
        });

        bdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearPoint();
                // Text that is not a number keeps the old alpha.
                try {
                    alpha = Float.parseFloat(bdTxt.getText().toString());
                } catch (NumberFormatException e) {
                }
            }
        });

        // Each axis button sets status, clears the chart and marks itself red while the other two
        // turn white.
        btnX.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("ResourceAsColor")
            public void onClick(View v) {
                status = 1;
                clearPoint();
                btnX.setBackgroundColor(Color.RED);
                btnY.setBackgroundColor(Color.WHITE);
                btnZ.setBackgroundColor(Color.WHITE);
            }
        });
        btnY.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("ResourceAsColor")
            public void onClick(View v) {
                status = 2;
                clearPoint();
                btnX.setBackgroundColor(Color.WHITE);
                btnY.setBackgroundColor(Color.RED);
                btnZ.setBackgroundColor(Color.WHITE);
            }
        });
        btnZ.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("ResourceAsColor")
            public void onClick(View v) {
                status = 3;
                clearPoint();
                btnX.setBackgroundColor(Color.WHITE);
                btnY.setBackgroundColor(Color.WHITE);
                btnZ.setBackgroundColor(Color.RED);
            }
        });

        curveChart.setBrokenLineLTRB(40f, 10f, 10f, 5f);
        curveChart.setRadius(2.5f);
        curveChart.setCircleWidth(1f);
        curveChart.setBorderTextSize(10f);
        curveChart.setMaxVlaue(5);
        curveChart.setMinValue(-5);
        curveChart.setNumberLine(5);
        curveChart.setBorderWidth(1f);
        curveChart.setBorderTransverseLineWidth(0.3f);
        // One slot per chart point, matching the pointNum limit checked in onSensorChanged.
        curveChart.setValue(new float[pointNum]);
        mSensorManager =  (SensorManager) this.getSystemService(SENSOR_SERVICE);
        lineMSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // sampling period in microseconds
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), 10);
        mSensorManager.registerListener(this, lineMSensor, 10);

        // Tapping the chart pauses or resumes collection without clearing it.
        curveChart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stop = stop == 0 ? 1 : 0;
            }
        });
        // Marks each launch in the log file.
        writeCjSj("启动：");
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_GRAVITY:
                // Gravity-sensor events replace the estimate outright; accelerometer events then
                // refine it below.
                gravity[0] = event.values[0];
                gravity[1] = event.values[1];
                gravity[2] = event.values[2];
                break;
            case Sensor.TYPE_ACCELEROMETER:
                // While paused, accelerometer events are ignored, but gravity events above still
                // update the estimate.
                if (stop == 0) break;
                // The last slot is never filled. With 300 slots, points 0 to 298 are drawn, and
                // collection pauses when count reaches 299.
                if (count == pointNum - 1) {
                    stop = 0;
                    break;
                }
                // Example with alpha 0.8: an estimate of 9.8 and a reading of 10.3 give 0.8*9.8 +
                // 0.2*10.3 = 9.90, so z = 10.3 - 9.90 = 0.4.
                gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
                gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
                gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];
                float x = event.values[0] - gravity[0];
                float y = event.values[1] - gravity[1];
                float z = event.values[2] - gravity[2];
                if (zlStatus == 1) {
                    z -= Math.abs(y);
                } else if (zlStatus == 2) {
                    if (Math.abs(y) > 0.6) break;
                }
                float axisValue = status == 1 ? x : status == 2 ? y : z; // 轴
                // Only non-negative values on the chosen axis count. With fz 0.3, the values 0.2
                // and -0.5 are dropped and 0.4 is kept. A dropped sample leaves the text views
                // unchanged.
                if (axisValue < 0 || (fz != 0 && Math.abs(axisValue) < fz)) break;
                if (x < 0) textX.setTextColor(Color.RED);
                else textX.setTextColor(Color.WHITE);
                textX.setText(x + "");
                if (y < 0) textY.setTextColor(Color.RED);
                else textY.setTextColor(Color.WHITE);
                textY.setText(y + "");
                if (z < 0) textZ.setTextColor(Color.RED);
                else textZ.setTextColor(Color.WHITE);
                textZ.setText(z + "");
                pointNumber.setText(count + "个减去重力:" + zlStatus);
                long currentTime = SystemClock.elapsedRealtime();
                // avgCount runs from 1 to 30 and stores samples in collect[0..29]. At 31, the next
                // accepted sample triggers the average and is not stored itself, so each point
                // uses 31 accepted samples.
                if (avgCount % (avgMax + 1) == 0) {
                    float xValue = getAvg();
                    curveChart.addValue(xValue, count);
                    // cjMax is raised to the point here, before the braking check below, so during
                    // a capture no point can exceed it in that check.
                    if (startCjTime > 0 && (currentTime - startCjTime) <= cjTime) {
                        cjData += xValue + ",";
                        if (xValue > cjMax) cjMax = xValue;
                    } else if (startCjTime > 0) {
                        writeCjSj("采集结果：<--------" + cjData + "-------->\n");
                        cjData = "";
                        startCjTime = 0;
                        stop = 0;
                        startBtn.setText("采集:" + cjMax);
                        startBtn.setBackgroundColor(Color.WHITE);
                    }
                    if (count > 1) {
                        currentTime = SystemClock.elapsedRealtime();
                        // A point above cjMax opens a decision window; that point is not counted
                        // itself.
                        if (lastTime == 0 && xValue > cjMax) {
                            lastTime = currentTime;
                        } else if (lastTime != 0 && (currentTime - lastTime) < timeshort) {
                            if (xValue > cjMax) gl = gl + 1;
                            else ungl = ungl + 1;
                        }
                        // The decision is made only when a later point arrives after the window
                        // has ended. Example: gl 3 and ungl 2 give 0.6, which shows braking. If no
                        // point landed inside, the ratio is 0/0 = NaN, the comparison fails and
                        // "not braking" is shown.
                        if (lastTime != 0 && (currentTime - lastTime) >= timeshort) {
                            if ((gl / (gl + ungl)) >= 0.5) {
                                direction.setText("刹车中");
                                direction.setTextColor(Color.RED);
                            } else {
                                direction.setText("未刹车");
                                direction.setTextColor(Color.WHITE);
                            }
                            lastTime = 0;
                            ungl = 0;
                            gl = 0;
                        }
                    }
                    // Starts the next group and moves to the next chart slot.
                    avgCount = 1;
                    count++;
                } else {
                    collect[avgCount - 1] = axisValue;
                    avgCount++;
                }
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    @Override
    protected void onDestroy() {
        // Both sensors registered in onCreate stop with the screen.
        mSensorManager.unregisterListener(this);
        super.onDestroy();
    }

    /**
     * Mean of the first avgMax entries of collect, taken once all 30 have been written; for
     * example, 30 samples of 0.2 give 0.2.
     */
    private float getAvg() {
        float sum = 0;
        int i = 0;
        for (float f : collect) {
            if (i == avgMax) break;
            sum += f;
            i++;
        }
        return sum / avgMax;
    }

    /**
     * Appends text to Logs/hello_file.txt under the root from getFilePath and creates the folder
     * first. Open or write failures are printed and otherwise ignored, and the writer is closed
     * whenever it was opened.
     */
    private void writeCjSj(String text) {
        String path = getFilePath(this) + "/Logs";
        String name = path + "/hello_file.txt";
        File file = new File(path);
        if (!file.exists()) file.mkdirs();
        BufferedWriter out = null;
        try {
            // Append mode, so every launch and every capture add to one growing file.
            out=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(name, true)));
            out.write(text);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Uses the app's external files directory when external storage is mounted or not removable,
     * and otherwise the internal files directory.
     */
    private static String getFilePath(Context context) {
        String cachePath;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            cachePath = context.getExternalFilesDir(null).getPath();
        } else {
            cachePath = context.getFilesDir().getPath();
        }
        return cachePath;
    }

}
