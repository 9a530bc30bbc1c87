package com.dortatix.diagnostics.Camera.CameraUtils;

import android.graphics.PointF;

// :CDIG:CODE:Camera
/**
 * One detected face: its id, eye midpoint, eye distance, confidence, pose and the time it was
 * seen. A cleared result has its midpoint at (0, 0), which FaceOverlayView reads as no face.
 */
public class FaceResult {
	private int id;
	private final PointF midEye = new PointF();
	private float eyeDist;
	private float confidence;
	private float pose;
	private long time;

	public FaceResult() {
		clear();
	}

	public void clear() {
		set(0, new PointF(0.0f, 0.0f), 0.0f, 0.4f, 0.0f, System.currentTimeMillis());
	}

	public synchronized void set(int id, PointF midEye, float eyeDist, float confidence, float pose, long time) {
		this.id = id;
		this.midEye.set(midEye);
		this.eyeDist = eyeDist;
		this.confidence = confidence;
		this.pose = pose;
		this.time = time;
	}

	public void setFace(int id, PointF midEye, float eyeDist, float confidence, float pose, long time) {
		set(id, midEye, eyeDist, confidence, pose, time);
	}

	public float eyesDistance() {
		return eyeDist;
	}

	public void getMidPoint(PointF pt) {
		pt.set(midEye);
	}

	public PointF getMidEye() {
		return midEye;
	}

	public float getConfidence() {
		return confidence;
	}

	public float getPose() {
		return pose;
	}

	public int getId() {
		return id;
	}

	public long getTime() {
		return time;
	}
}
