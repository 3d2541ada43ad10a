// Stand-in for the capture host program, which can't be had: loads a filter plug-in and runs a frame through it.
// Usage, in target/: java -cp classes de.wonderplanets.firecapture.plugin.FilterHost FilterClass in.png out.png [nextFilename]
package de.wonderplanets.firecapture.plugin;

import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFrame;

public class FilterHost {
	public static void main(final String[] args) throws Exception {
		final IFilter filter = (IFilter) Class.forName(args[0]).newInstance();
		filter.registerFilterListener(new IFilterListener() {
			public void filterDone(IFilter f) {
				System.out.println("filterDone: " + f.getName());
			}
		});
		if (GraphicsEnvironment.isHeadless()) {
			capture(filter, args);
			return;
		}
		JFrame window = new JFrame(filter.getName());
		window.setLayout(new FlowLayout());
		JButton button = filter.getButton();
		if (button != null) window.add(button);
		JButton capture = new JButton("Capture");
		capture.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					capture(filter, args);
				} catch (Exception x) {
					x.printStackTrace();
				}
			}
		});
		window.add(capture);
		window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		window.pack();
		window.setVisible(true);
	}

	static void capture(IFilter filter, String[] args) throws Exception {
		if (args.length > 3) filter.filterChanged(filter.getName(), args[3]);
		filter.captureStarted();
		BufferedImage image = ImageIO.read(new File(args[1]));
		int w = image.getWidth(), h = image.getHeight();
		Rectangle rect = new Rectangle(w, h);
		CamInfo cam = new CamInfo();
		if (image.getType() == BufferedImage.TYPE_BYTE_GRAY) {
			filter.computeMono(((DataBufferByte) image.getRaster().getDataBuffer()).getData(), rect, cam);
		} else if (image.getType() == BufferedImage.TYPE_USHORT_GRAY) {
			short[] pixels = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
			byte[] frame = new byte[2 * pixels.length];
			for (int i = 0; i < pixels.length; i++) {
				frame[2 * i] = (byte) pixels[i];
				frame[2 * i + 1] = (byte) (pixels[i] >> 8);
			}
			cam.is16Bit = true;
			filter.computeMono(frame, rect, cam);
			for (int i = 0; i < pixels.length; i++) pixels[i] = (short) (frame[2 * i] & 0xff | frame[2 * i + 1] << 8);
		} else {
			int[] rgb = image.getRGB(0, 0, w, h, null, 0, w);
			filter.computeColor(rgb, rect, cam);
			image.setRGB(0, 0, w, h, rgb, 0, w);
		}
		ImageIO.write(image, "png", new File(args[2]));
		filter.captureStoped();
	}
}
