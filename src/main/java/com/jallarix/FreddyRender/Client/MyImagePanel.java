package com.jallarix.FreddyRender.Client;

import com.jallarix.FreddyRender.Common.Util;
import com.jallarix.FreddyRender.Configuration;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * A JPanel that displays an image file
 */
class MyImagePanel extends JPanel {
	private Configuration config = null;
	private Util util = null;
	private BufferedImage image = null;

	/**
	 * Constructor
	 * @param config Configuration object reference
	 * @param image Path to the resource image file to display
	 */
	public MyImagePanel(Configuration config, String image) throws Exception {
		super();
		this.config = config;
		this.util = new Util(this.config);

		Border border = BorderFactory.createLineBorder(Color.BLACK, 1);
		this.setBorder(border);

		FlowLayout layout = new FlowLayout();
		layout.setHgap(0);
		layout.setVgap(0);
		layout.setAlignment(FlowLayout.CENTER);
		this.setLayout(layout);

		// Both preferred and minimum size are 250x250, so GridBagLayout will not shrink the logo
		// below that.
		this.setPreferredSize(new Dimension(250, 250));
		this.setMinimumSize(new Dimension(250, 250));

		// Init image to display
		this.InitImage(image);
	}

	/**
	 * Load image file resource
	 * @param imageRel Path to the image file resource to display
	 */
	private BufferedImage LoadImageResource(String imageRel) throws Exception {
		return this.util.ReadResourceImage(imageRel);
	}

	/**
	 * Load a image file resource that will be displayed
	 * @param imagePath Path to the image file resource to display
	 */
	private void InitImage(String imagePath) throws Exception {
		BufferedImage image = this.LoadImageResource(imagePath);
		this.image = image;
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// The image is stretched to the current panel size, so the aspect ratio is not kept.
		g.drawImage(this.image, 0, 0, this.getWidth(), this.getHeight(), this);
	}
}
