/*
 * Exercises DynamicPopfilter only through the plug-in interface, using one instance built once for
 * every test. Each mono frame goes through the mono helper, which also checks that each compute
 * call fires filterDone exactly once. The tests cover removing a single bright pixel in 8-bit and
 * 16-bit frames, filling an all-zero row, the marker files under C:/tmp, the slider size and the
 * configuration checkbox. Settings changed by one test stay for the next, since JUnit fixes no
 * order.
 */
import static org.junit.Assert.*;

import de.wonderplanets.firecapture.plugin.CamInfo;
import de.wonderplanets.firecapture.plugin.IFilter;
import de.wonderplanets.firecapture.plugin.IFilterListener;

import java.awt.Frame;
import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JFrame;

import org.junit.BeforeClass;
import org.junit.Test;

public class DynamicPopfilterTest {
	static DynamicPopfilter filter;
	static int done;

	@BeforeClass
	public static void load() throws Exception {
		new File("C:/tmp").mkdirs();
		// This marker exists only while the constructor runs; fc-wheel.txt is made beforehand so
		// the assertion after construction shows the constructor removes it.
		new File("C:/tmp/fix-row-missing.txt").createNewFile();
		File wheel = new File("C:/tmp/fc-wheel.txt");
		wheel.createNewFile();
		filter = new DynamicPopfilter();
		new File("C:/tmp/fix-row-missing.txt").delete();
		assertFalse(wheel.exists());
		filter.registerFilterListener(new IFilterListener() {
			public void filterDone(IFilter f) {
				done++;
			}
		});
	}

	/**
	 * Height is bytes / width / bytes per pixel, so 200 bytes at width 10 in 16-bit gives 10 rows.
	 */
	static byte[] mono(byte[] frame, int w, boolean is16Bit) {
		CamInfo cam = new CamInfo();
		cam.is16Bit = is16Bit;
		int before = done;
		filter.computeMono(frame, new Rectangle(w, frame.length / w / (is16Bit ? 2 : 1)), cam);
		assertEquals(before + 1, done);
		return frame;
	}

	static byte[] flat(int n, int value) {
		byte[] frame = new byte[n];
		Arrays.fill(frame, (byte) value);
		return frame;
	}

	@Test
	public void popsAreRemoved() {
		byte[] frame = flat(100, 10);
		frame[55] = (byte) 200;
		assertArrayEquals(flat(100, 10), mono(frame, 10, false));
		frame = flat(200, 3); // 16 bit: 771 in every pixel
		// Bytes 110 and 111 form pixel 55, low byte first, making it 0xf0f0 amid 771s.
		frame[110] = frame[111] = (byte) 0xf0;
		assertArrayEquals(flat(200, 3), mono(frame, 10, true));
	}

	@Test
	public void missingRowIsFilled() {
		// Three rows of four; the zero middle row should become 20, the mean of its neighbours.
		byte[] frame = { 10, 10, 10, 10, 0, 0, 0, 0, 30, 30, 30, 30 };
		assertArrayEquals(new byte[] { 10, 10, 10, 10, 20, 20, 20, 20, 30, 30, 30, 30 }, mono(frame, 4, false));
	}

	@Test
	public void markerFiles() throws Exception {
		File capture = new File("C:/tmp/fc-capture.txt");
		filter.captureStarted();
		assertEquals("started\n", new String(Files.readAllBytes(capture.toPath())));
		filter.captureStoped();
		assertFalse(capture.exists());
		filter.filterChanged("Red", "Green");
		assertEquals("Green\n", new String(Files.readAllBytes(new File("C:/tmp/fc-wheel.txt").toPath())));
	}

	@Test
	public void sizeIsOddAndClamped() {
		// Sizes should come out odd and within 5 to 13: 2 rises to 5, 14 falls to 13, 8 goes up to
		// 9.
		filter.sliderValueChanged(2);
		assertEquals("5", filter.getCurrentValue());
		filter.sliderValueChanged(14);
		assertEquals("13", filter.getCurrentValue());
		filter.sliderValueChanged(8);
		assertEquals("9", filter.getCurrentValue());
	}

	@Test
	public void colorIsLeftAsItWas() {
		int[] frame = { 1, 2, 0xffffff, 4 };
		int before = done;
		filter.computeColor(frame, new Rectangle(2, 2), new CamInfo());
		assertArrayEquals(new int[] { 1, 2, 0xffffff, 4 }, frame);
		assertEquals(before + 1, done);
	}

	@Test
	public void configurationTurnsPopFilterOff() {
		filter.getButton().doClick();
		JFrame window = null;
		for (Frame f : Frame.getFrames())
			if (f.isVisible() && f.getTitle().equals("PopFilter Configuration"))
				window = (JFrame) f;
		// If no such window is visible, window stays null and this line throws.
		JCheckBox box = (JCheckBox) window.getContentPane().getComponent(0);
		box.doClick();
		byte[] frame = flat(100, 10);
		frame[55] = (byte) 200;
		// The & 0xff masking reads the stored byte -56 back as 200.
		assertEquals(200, mono(frame, 10, false)[55] & 0xff);
		box.doClick();
		assertEquals(10, mono(frame, 10, false)[55]);
		window.dispose();
	}
}
