/*
 * Runs each mono camera frame through a native pop filter routine and then reports completion to
 * the registered listener; color frames are reported done without any processing. A static
 * initializer picks the 32- or 64-bit native library from the JVM data model, loads it, enables
 * row-missing fixing if a marker file exists, and deletes leftover marker files. Static fields
 * hold the filter switch and the filter size, shared by all instances and changed by the slider
 * callback and the configuration window. Capture start and stop, and filter changes, create,
 * overwrite or delete small text files under C:/tmp. registerFilterListener must run before either
 * compute method, because both call the listener.
 */
import de.wonderplanets.firecapture.plugin.CamInfo;
import de.wonderplanets.firecapture.plugin.IFilter;
import de.wonderplanets.firecapture.plugin.IFilterListener;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;

public class DynamicPopfilter implements IFilter{

	// Implemented in the native PopFilter library
	private native int PopFilter(byte[] frame, int frameWidth, int frameHeight, boolean is16Bit, boolean doPopFilter, int PopFilterSize, boolean doFixRowMissing);
	private static String DLL;
	
	static {
		
		String BIT=System.getProperty("sun.arch.data.model");
		// Some Feedback
		System.err.println("DynamicPopfilter: Arch detected as "+BIT);
	
	
		// Any value other than "32", including "64", selects the x64 library path.
		if (BIT.equals("32")) {
			DLL="plugins/x86/DynamicPopfilter/PopFilter";
		} else {
			DLL="plugins/x64/DynamicPopfilter/PopFilter_x64";
		}
	
		
		/*
		 * laden der .dll library.
		 */
		// Some Feedback
		System.err.println("DynamicPopfilter: Loading DLL "+DLL+".dll");
		
		try
		{
			File lib=new File(DLL);
			// The relative path is resolved against the working directory, and mapLibraryName adds
			// the platform's file name, e.g. PopFilter becomes PopFilter.dll on Windows. A load
			// failure is only printed, so the class still loads, and the first native PopFilter
			// call then throws UnsatisfiedLinkError.
			System.load(new File(lib.getParentFile(), System.mapLibraryName(lib.getName())).getAbsolutePath());
			
		}
		catch (Throwable t)
		{	
			System.out.println("Could not load library "+DLL+".dll");
		}
		
    	/*
    	 * 
    	 * FixRowMissing
    	 * 
    	 * When this file exists at startup, the native popfilter fixes row missing at lines 
    	 *
			 */
			File row_missing=new File("C:/tmp/fix-row-missing.txt");
			// This is checked only once, at class initialization, so creating the file later has
			// no effect until the JVM restarts.
			if (row_missing.exists()) {
				doFixRowMissing=true;
				System.err.println("DynamicPopfilter: FixRowMissing enabled");
			}
			
			/*
			 * 
			 * Remove leftover marker files
			 * 
			 */
			try {
				File fc_wheel=new File("C:/tmp/fc-wheel.txt"); 
				fc_wheel.delete();
				File fc_capture=new File("C:/tmp/fc-capture.txt"); 
				fc_capture.delete();
			} catch (Exception e) {
				System.err.println("Error: "+e.getMessage());
			}


	}
	
	
	private static boolean doPopFilter = true;
	private static int minPopFilterSize = 5;
	private static int maxPopFilterSize = 13;
	private static int PopFilterSize =  9;
	/**
	 * There is no initializer here, so the value set by the static block above is kept; adding "=
	 * false" would reset it after that block has run.
	 */
	private static boolean doFixRowMissing;

	
	
	private IFilterListener listener;
	private JButton button;
	
	public String getName() {
		return "Dynamic Popfilter";
	}

	public void activated() {
	}

	public String getDescription() {
		return "Dynamic Popfilter";
	}

	public String getStringUsage(int maxcolwidth) {
		return "Usage";
	}

	public boolean useSlider() {
		return false;
	}

	public boolean capture() {
			return true;
	}

	public String getInterfaceVersion() {
		return "1.1";
	}

	public void computeColor(int[] frame, Rectangle rect, CamInfo cam) {
		// Color frames pass through unchanged, but the listener is still told the filter is done.
		listener.filterDone(this);
	}
	
	public void computeMono(byte[] frame, Rectangle rect, CamInfo cam) {
		
		// The frame size comes from the rectangle, not from the camera, and the native return
		// value is ignored.
		PopFilter(frame, rect.width, rect.height, cam.is16Bit, doPopFilter, PopFilterSize, doFixRowMissing);
		listener.filterDone(this);
		
	}

	// Log messages coming from the native library
	public void logFromNative(String text) {
		System.out.println("Log from dll: "+text);
	}
	

	
	public void captureStoped() {
		try {
			File f_capture=new File("C:/tmp/fc-capture.txt"); 
			f_capture.delete();
		} catch (Exception e) {
			System.err.println("Error: "+e.getMessage());
		}
	}

	public void captureStarted() {
		
		BufferedWriter out = null;
		FileWriter fileWriter = null;
	    try{
			// The file is overwritten rather than appended, and captureStoped deletes it, so it
			// exists only while a capture runs. A missing C:/tmp directory causes an IOException,
			// which is only logged.
			fileWriter  = new FileWriter("C:/tmp/fc-capture.txt", false);
			out = new BufferedWriter(fileWriter);
			out.write("started"+"\n");
			out.close();
			
		} catch (IOException e) {
			System.err.println("Error: "+e.getMessage());
		}    	
	}
	


	public String getFilenameAppendix() {
		return "";
	}

	

	public String getMaxValueLabel() {
		return Integer.toString(maxPopFilterSize);
	}

	public String getCurrentValueLabel() {
		return Integer.toString(PopFilterSize);
	}

	public boolean useValueFields() {
		return false;
	}

	public String getMaxValue() {
		return Integer.toString(maxPopFilterSize);
	}

	public String getCurrentValue() {
		return Integer.toString(PopFilterSize);
	}

	public void sliderValueChanged(int i) {
		
		PopFilterSize = i;
		
		// Keeps the size odd and within 5 to 13, e.g. 10 becomes 11, 2 becomes 3 and then 5, and
		// 14 becomes 15 and then 13.
		if( ( PopFilterSize & 1 ) == 0 ) { PopFilterSize = PopFilterSize + 1; } // bin=even => set uneven
		if(PopFilterSize < minPopFilterSize) { PopFilterSize = minPopFilterSize; }
		if(PopFilterSize > maxPopFilterSize) { PopFilterSize = maxPopFilterSize; }
	}

	public void imageSizeChanged() {
	}

	public int getInitialSliderValue() {
		return PopFilterSize;
	}

	public void filterChanged(String filterName, String nextFilename) {
		
		BufferedWriter out = null;
		FileWriter fileWriter = null;
	    try{
			// Each filter change replaces the file's contents with the single next filename.
			fileWriter  = new FileWriter("C:/tmp/fc-wheel.txt", false);
			out = new BufferedWriter(fileWriter);
			out.write(nextFilename + "\n");
			out.close();
			
		} catch (IOException e) {
			System.err.println("Error: "+e.getMessage());
		}    	
	}


	public boolean isNullFilter() {
		return false;
	}


	public boolean processEarly() {
		return false;
	}

	public boolean supportsColor() {
		return true;
	}

	public boolean supportsMono() {
		return true;
	}

	public void registerFilterListener(IFilterListener listener) {
		this.listener=listener;
	}

	public JButton getButton() {
		// The button is created on the first call and the same instance is reused afterwards.
		if (button == null) {
			button = new JButton("PopFilter");
			button.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					openPluginConfiguration();
				}
			});
		}
		return button;
	}

    private void openPluginConfiguration() {
        
        // Each click opens a new, separate window; the grid has four rows but holds only the
        // checkbox.
        JFrame f=new JFrame("PopFilter Configuration"); 

		Container cp=f.getContentPane();
		cp.setLayout(new GridLayout(4,1,2,2));
		JCheckBox c1 = new JCheckBox("dynamic popfilter", doPopFilter);
		
		c1.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
			  AbstractButton abstractButton = (AbstractButton)e.getSource(); 
			  ButtonModel buttonModel = abstractButton.getModel();
			  
			  // The static flag is read by the next computeMono call, so the change applies from
			  // the next frame on.
			  if (buttonModel.isSelected()) {
				doPopFilter=true;
			  } else {
				doPopFilter=false;
			  }
			}
		  }
		);
		cp.add(c1);

		
		f.setSize(new Dimension(200, 100));
		f.setVisible(true);
		
    }
    
    public void appendToLogfile(Properties properties) {};

}
