/*
 * Draws a text string as black bold 160-point text on a white 500x200 image and writes it to
 * savePath in the format named by fileKind, returning the written path or an empty string.
 */
package com.midevan.carrot.image;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class ImageCreater {

	private String savePath  = "";
	
	private int    width     = 500;
	private int    height    = 200;
	
	public ImageCreater(String savePathStr){
		this.savePath = savePathStr;
	}
	
	public String textToImage(String text, String fileName, String fileKind){
		String result = "";
		
		// Null or empty text or fileName skips drawing entirely and returns the empty string, the
		// same result as a failed write.
		if(text != null && !text.equals("") && fileName != null && !fileName.equals("")){
			BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_BGR);
			Graphics2D graphics         = bufferedImage.createGraphics();
			
			graphics.setColor(Color.WHITE);
			graphics.fillRect(0, 0, width, height);
			
			graphics.setColor(Color.BLACK);
			graphics.setFont(new Font("Default", Font.BOLD, 160));
			// The baseline at y=160 with a 160-point font puts the glyphs near the top edge, and
			// text wider than 500 pixels is clipped.
			graphics.drawString(text, 0, 160);
			
			try{
				// For savePath "out", fileName "a" and fileKind "png" with a "/" separator this
				// gives "out/a.png"; fileKind also picks the ImageIO writer.
				String filePath = new StringBuffer(String.valueOf(savePath)).append(File.separator).append(fileName).append(".").append(fileKind).toString();
				
				File file = new File(filePath);
				
				ImageIO.write(bufferedImage, fileKind, file);
				
				if(file.exists()){
					result = filePath;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		return result;
	}
}
