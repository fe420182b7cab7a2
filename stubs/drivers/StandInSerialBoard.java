/*
 * STAND-IN: takes the place of the maker's serial single-port board driver in the default driver
 * package (defaultDrivers.jar, built from stubs/drivers). Neither that driver nor its board can be
 * had here, so this class is the driver and the board behind it: connecting only records the serial
 * port name, and a sweep "measures" what attached.txt in the program folder names (open, short, load,
 * through, or dut, the default: a series R-L-C filter between the ports), seen through a fixed lossy
 * cable on each port (attenuation, delay and a small reflection at its connector), so that a
 * calibration has something to remove. Sweeps take 32 ms per point at sample rate 0, halving with
 * each step up to rate 4.
 */
import dataManager.ComplexReading;
import deviceDriver.IDeviceDriver;
import exceptions.AsyncExceptionHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import main.Main;

public class StandInSerialBoard implements IDeviceDriver {
	/** One-way attenuation (linear) and delay (seconds) of the cable on port 1 and port 2 */
	private static final double[] cableLoss = {0.9, 0.85};
	private static final double[] cableDelay = {0.2e-9, 0.3e-9};

	/** Reflection (real, imaginary) of each cable's connector, added to that port's reflection reading */
	private static final double[][] connectorReflection = {{0.05, 0.01}, {0.04, -0.02}};

	/** dut: a series R-L-C between the ports, resonating near 1 GHz, in a 50 ohm system */
	private static final double dutR = 10, dutL = 100e-9, dutC = 0.2533e-12, z0 = 50;

	/** Port name (address for the wireless board) of the connected board, null if none */
	protected String connectedPort = null;

	private volatile double sweepPercentage = -1;

	private ComplexReading[][] sweepOutput = null;

	public long maxSupportedFrequency() {
		return 3000000000L;
	}

	public long minSupportedFrequency() {
		return 1000000L;
	}

	public int getMinSampleRate() {
		return 0;
	}

	public int getMaxSampleRate() {
		return 4;
	}

	public int getGeneratorBoardPorts() {
		return 1;
	}

	public int getBoardPorts() {
		return 1;
	}

	public short getDefaultWirelessPort() {
		return -1;
	}

	public double getSweepPercentage() {
		return sweepPercentage;
	}

	public synchronized ComplexReading[][] getSweepOutput() {
		if (sweepPercentage >= 0 && sweepPercentage < 100) {
			throw new IllegalStateException("Sweep is ongoing");
		}
		// The board is idle again once the output has been taken
		sweepPercentage = -1;
		return sweepOutput;
	}

	public synchronized void cancelSweep() {
		sweepPercentage = -1;
		sweepOutput = null;
	}

	/**
	 * Called on the caller's own sweep thread as runSweep(mode, start, stop, samples, sampleRate).
	 * Single port: one row, S21 for mode 0 and S11 otherwise. Dual port: S11, S21, S12, S22.
	 */
	public void runSweep(int mode, long startFrequency, long endFrequency, int samples, int sampleRate) {
		synchronized (this) {
			sweepOutput = null;
			sweepPercentage = 0;
		}
		try {
			getFirmwareVersion();

			String attached = "dut";
			Path attachedFile = Paths.get(Main.getProgramFolderPath(), "attached.txt");
			if (Files.exists(attachedFile)) {
				attached = Files.readString(attachedFile).trim().toLowerCase();
			}

			ComplexReading[][] output = new ComplexReading[getBoardPorts() == 1 ? 1 : 4][samples];
			for (int point = 0; point < samples; point++) {
				synchronized (this) {
					if (sweepPercentage < 0) {
						return;
					}
					sweepPercentage = 100.0 * point / samples;
				}
				Thread.sleep(32 >> sampleRate);

				long frequency = samples > 1 ? startFrequency + (endFrequency - startFrequency) * point / (samples - 1) : startFrequency;
				double[] reading = rawReading(attached, frequency);
				if (output.length == 1) {
					int type = mode == 0 ? 1 : 0;
					output[0][point] = new ComplexReading(reading[2 * type], reading[2 * type + 1], frequency);
				} else {
					for (int type = 0; type < 4; type++) {
						output[type][point] = new ComplexReading(reading[2 * type], reading[2 * type + 1], frequency);
					}
				}
			}

			synchronized (this) {
				if (sweepPercentage < 0) {
					return;
				}
				sweepOutput = output;
				sweepPercentage = 100;
			}
		} catch (Exception exception) {
			AsyncExceptionHandler.throwException(exception);
			// Callers first wait for a non-negative percentage, then read the error: hold 0 long
			// enough for their polling before going idle again
			sweepPercentage = 0;
			try {
				Thread.sleep(500);
			} catch (InterruptedException interrupted) {}
			sweepPercentage = -1;
		}
	}

	/**
	 * Raw S11, S21, S12, S22 (real and imaginary parts) of what is attached, seen through the cables.
	 */
	private double[] rawReading(String attached, long frequency) {
		double omega = 2 * Math.PI * frequency;
		double[] actual = new double[8];
		if (attached.equals("open")) {
			actual[0] = 1;
			actual[6] = 1;
		} else if (attached.equals("short")) {
			actual[0] = -1;
			actual[6] = -1;
		} else if (attached.equals("through")) {
			actual[2] = 1;
			actual[4] = 1;
		} else if (!attached.equals("load")) {
			// S21 = S12 = 2 z0 / (Z + 2 z0) and S11 = S22 = 1 - S21, with Z = R + jX
			double reactance = omega * dutL - 1 / (omega * dutC);
			double denominator = (dutR + 2 * z0) * (dutR + 2 * z0) + reactance * reactance;
			actual[2] = 2 * z0 * (dutR + 2 * z0) / denominator;
			actual[3] = -2 * z0 * reactance / denominator;
			actual[4] = actual[2];
			actual[5] = actual[3];
			actual[0] = 1 - actual[2];
			actual[1] = -actual[3];
			actual[6] = actual[0];
			actual[7] = actual[1];
		}

		// Cables each reading passes through: S11 twice through cable 1, S21 and S12 once through
		// each, S22 twice through cable 2
		int[][] cables = {{0, 0}, {0, 1}, {0, 1}, {1, 1}};
		double[] raw = new double[8];
		for (int type = 0; type < 4; type++) {
			double gain = cableLoss[cables[type][0]] * cableLoss[cables[type][1]];
			double phase = -omega * (cableDelay[cables[type][0]] + cableDelay[cables[type][1]]);
			raw[2 * type] = gain * (actual[2 * type] * Math.cos(phase) - actual[2 * type + 1] * Math.sin(phase));
			raw[2 * type + 1] = gain * (actual[2 * type] * Math.sin(phase) + actual[2 * type + 1] * Math.cos(phase));
		}
		raw[0] += connectorReflection[0][0];
		raw[1] += connectorReflection[0][1];
		raw[6] += connectorReflection[1][0];
		raw[7] += connectorReflection[1][1];
		return raw;
	}

	public void startGenerator(long frequency, long offset, double amplitude, double dutyCycle, double phase) throws IOException {
		getFirmwareVersion();
	}

	public void stopGenerator() throws IOException {
		getFirmwareVersion();
	}

	public String getFirmwareVersion() throws IOException {
		if (connectedPort == null) {
			throw new IOException("No board connected");
		}
		return "Stand-in serial board 1.0";
	}

	/**
	 * @return -1: the serial board has no battery
	 */
	public double getBatteryVoltage() throws IOException {
		getFirmwareVersion();
		return -1;
	}

	public void resetBoard() throws IOException {
		getFirmwareVersion();
		cancelSweep();
	}

	public void boardConnect(String portName) throws IOException {
		if (connectedPort != null) {
			throw new IOException("A board is already connected on " + connectedPort);
		}
		connectedPort = portName;
	}

	public String getBoardPortDescription() {
		return connectedPort;
	}

	public void boardDisconnect() throws IOException {
		connectedPort = null;
	}
}
