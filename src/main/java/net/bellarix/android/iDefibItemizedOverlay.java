/*
 * Draws map markers on a Google Maps view from its own list and an info window for the selected
 * marker. Every change to the list calls populate, which then reads each item through createItem
 * and size. A tap on a marker selects it, and the next draw paints a rounded box above it with an
 * icon, an arrow and the title, and stores that box's screen rectangle. A later tap inside the
 * rectangle calls displayDetailedView on the parent activity with the selected index; a tap
 * elsewhere selects another marker or clears the selection.
 */
package net.bellarix.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.util.ArrayList;

import net.bellarix.android.activity.idefib_MainActivity_Activity;

public class iDefibItemizedOverlay extends ItemizedOverlay<OverlayItem> {
    
	idefib_MainActivity_Activity parentClass;
  private ArrayList<OverlayItem> myOverlays;
  private MapView thisMapView;
  private int marqueurSelected=-1; // -1 means none is selected
  /**
   * Screen rectangle of the info window as last drawn; onTap(GeoPoint, MapView) hit-tests it only
   * while a selection is valid.
   */
  Rect buttonSlectedMarqueur;
  Paint paint1 = new Paint();
  Paint paint2 = new Paint();
  
  private Drawable defaultMarker;
  private Drawable petitBonhomme;
  private Drawable fleche;

  
  private Paint innerPaint, borderPaint, textPaint;
  
  /**
   * The icon array needs at least three entries: [0] is the default marker, anchored at its bottom
   * centre, [1] is the icon at the window's left and [2] is the arrow at its right. populate runs
   * on the empty list so the overlay starts consistent.
   */
  public iDefibItemizedOverlay( Drawable[] icones, MapView mapView, idefib_MainActivity_Activity theParentClass) {
      super(boundCenterBottom(icones[0]));
      parentClass = theParentClass;
      defaultMarker = icones[0];
      petitBonhomme = icones[1];
      fleche = icones[2];
      myOverlays = new ArrayList<OverlayItem>();
      thisMapView = mapView; 
      populate();
  }
  
  public void addNewItem(GeoPoint thepoint, String thename, String description){
      OverlayItem o = new OverlayItem(thepoint,thename,description);
      myOverlays.add(o);
      populate();
  }

  
  public void removeItem(int index){
	    // A negative index only repopulates. Otherwise the selection index is shifted to stay on
	    // the same item: with marker 3 selected, removing index 1 leaves the selection at 2.
	    if(index>=0){
	    	myOverlays.remove(index);
	    	// the selection follows its item
	    	if(index==marqueurSelected) marqueurSelected=-1;
	    	else if(index<marqueurSelected) marqueurSelected--;
	    }
	    populate();
  }
  
  /**
   * Called by populate for each index from 0 to size() - 1, so it must keep returning items from
   * myOverlays in list order.
   */
  protected OverlayItem createItem(int i){
      return myOverlays.get(i);
  }
  
  
  /**
   * Anchors the icon at its bottom centre, so the marker's tip sits on the point;
   * addOverlayCenterWithIcon centres the icon on the point instead.
   */
  public void addOverlayWithIcon(OverlayItem overlay,Drawable icon) {
        overlay.setMarker(boundCenterBottom(icon));
        myOverlays.add(overlay);
        populate();
  }
  
	public void addOverlayCenterWithIcon(OverlayItem overlay,Drawable icon) {
	      overlay.setMarker(boundCenter(icon));
	      myOverlays.add(overlay);
	      populate();
	}
    
    
  public void addOverlay(OverlayItem overlay) {
      myOverlays.add(overlay);
      populate();
  }  
  
  public int size() {
  	return myOverlays.size();
  }
  
  /**
   * The three paints are created lazily on first use and reused on every later draw; the window
   * fill is dark gray at alpha 225, slightly see-through.
   */
  public Paint getInnerPaint() {
    if ( innerPaint == null) {
        innerPaint = new Paint();
        innerPaint.setARGB(225, 75, 75, 75); //gray
        innerPaint.setAntiAlias(true);
    }
    return innerPaint;
  }
  
  public Paint getBorderPaint() {
    if ( borderPaint == null) {
        borderPaint = new Paint();
        borderPaint.setARGB(255, 255, 255, 255);
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2);
    }
    return borderPaint;
  }
  
  public Paint getTextPaint() {
    if ( textPaint == null) {
        textPaint = new Paint();
        textPaint.setARGB(255, 255, 255, 255);
        textPaint.setAntiAlias(true);
    }
    return textPaint;
  }
  
  @Override
  protected boolean onTap(int index) {
    Log.e("POIItemizedOverlay","ONTAP index : "+index+" place : "+myOverlays.get(index).getTitle());
    marqueurSelected = index;
    return true;
  }
  
  
  
  @Override
  public boolean onTap(GeoPoint p, MapView mv) {
  	
  	Point point = new Point();
  	Projection myProjection = mv.getProjection();
  	myProjection.toPixels(p, point);
  	

  	
    // Hit box of each marker: for a marker at (200, 300), x from 170 to 229 and y from 240 to 299,
    // so a tap at (210, 280) selects it.
    int sizeOfMarKer=60; // hard code the size of your Drawable here...

  	if( (marqueurSelected >=0) && (marqueurSelected < myOverlays.size()) 
  		&& (point.x>=buttonSlectedMarqueur.left) 
  		&& (point.x<buttonSlectedMarqueur.right)
  		&& (point.y>=buttonSlectedMarqueur.top) 
  		&& (point.y<buttonSlectedMarqueur.bottom)){
  		
  		Log.v("---onTap(GeoPoint p, MapView mv)------> ","TapIsOnBoutton Rect");
  		
      parentClass.displayDetailedView(marqueurSelected);
  	}else{
      for(int i=0; i<myOverlays.size(); i++) {

      	OverlayItem item = getItem(i);

      	Point pointTest = new Point();
  			myProjection.toPixels(item.getPoint(), pointTest);
  			
  			
  			Log.e("OverlayItem item : myOverlays ----> ",""+i+" : "+pointTest.x+" - "+pointTest.y); //debug point...
  			
  			// tap falls inside the marker's square, above its point (the marker is anchored at its bottom centre)
  			if( (point.x>=(pointTest.x-sizeOfMarKer/2)) && (point.x<(pointTest.x+sizeOfMarKer/2)) && (point.y>=(pointTest.y-sizeOfMarKer)) && (point.y<pointTest.y)){
  				marqueurSelected = i;
  		    Log.e("POIItemizedOverlay","ONTAP index : "+marqueurSelected+" place : "+myOverlays.get(marqueurSelected).getTitle());
  				return true ; 
  			}
      }  		
  		marqueurSelected = -1;
  	}

    return true;
  }
  
  /**
   * Scales by 10^decimalPlace, adds 0.5 and truncates to int: round(12.34f, 1) gives 123.4 + 0.5 =
   * 123.9, then 123, then 12.3; with 0 places, 87.6 becomes 88.
   */
  public double round( float value, int decimalPlace ){
		 return  ( (int) (value*Math.pow( 10.0, decimalPlace ) + 0.5) )/Math.pow(10,decimalPlace);
	}
  
  @Override
  public void draw(Canvas canvas, MapView mapView, boolean shadow) {
      super.draw(canvas, mapView, shadow);
      // here we draw the textual part
      
      if( (marqueurSelected >=0) && (marqueurSelected < myOverlays.size())){
        String selectedTitle = myOverlays.get(marqueurSelected).getTitle();
        final int TEXT_OFFSET_X = 40;
        final int TEXT_OFFSET_Y = 25;
        
        GeoPoint geopoint = myOverlays.get(marqueurSelected).getPoint();
        Point point = new Point();
        Projection myProjection = thisMapView.getProjection();
        myProjection.toPixels(geopoint, point);
        
        int INFO_WINDOW_WIDTH     = 215;
        int INFO_WINDOW_HEIGHT    = 40;

        
        int petitBonhommeSize     = 30;
        
        int flecheWidth           = 10;
        int flecheHeight          = 15;
        
        int marginRight           = 5;
        int marginRightImage      = 5;
        int marginBottom          = 5;
        int marginTop             = 5;
        int marginLeft            = 5;
        
              
	      Paint stringPaint = new Paint();
	      
	      float textWidth[] = new float[1];
	      textWidth[0] = 0;
	      
	      // how many characters of the title fit into the available width
	      int howMuchWillBeDrawn = stringPaint.breakText(selectedTitle, true, (INFO_WINDOW_WIDTH-petitBonhommeSize-flecheWidth-marginRight-marginRightImage-marginBottom-marginTop-marginLeft), textWidth);
	      
	      // title too long: truncate it, otherwise shrink the window to the text width
	      if(howMuchWillBeDrawn < selectedTitle.length()){
	      	// For example, if 20 of 30 characters fit, the first 19 are kept and "..." is added.
	      	selectedTitle = selectedTitle.substring(0, (howMuchWillBeDrawn-1))+"...";
	      }else{

	      	// A short title shrinks the window: text 120 px wide gives 120 + 30 + 10 + 25 = 185
	      	// px.
	      	INFO_WINDOW_WIDTH=new Double(round(textWidth[0],0)).intValue()+petitBonhommeSize+flecheWidth+marginRight+marginRightImage+marginBottom+marginTop+marginLeft;
	      }
        
        RectF oval = new RectF(0, 0, INFO_WINDOW_WIDTH, INFO_WINDOW_HEIGHT);
        // The window is centred on the marker's x and its bottom sits 50 px above the marker
        // point. A point at (200, 300) with width 185 gives left 108 and top 210, spanning 108 to
        // 293 across and 210 to 250 down.
        int halfWidth = INFO_WINDOW_WIDTH/2;
        int offsetWidth = point.x-halfWidth;
        int offsetHeight =point.y-INFO_WINDOW_HEIGHT-50;
        oval.offset( offsetWidth, offsetHeight);
        // Stored here so the next onTap(GeoPoint, MapView) can hit-test exactly the box that was
        // drawn.
        buttonSlectedMarqueur = new Rect(offsetWidth,offsetHeight,offsetWidth+INFO_WINDOW_WIDTH,offsetHeight+INFO_WINDOW_HEIGHT);

        // draw the inner part and the the border part
        canvas.drawRoundRect(oval, 5, 5, getInnerPaint());
        canvas.drawRoundRect(oval, 5, 5, getBorderPaint());
        
        
        
        // The icon is a 30 × 30 square inset 5 px from the window's top-left corner.
        petitBonhomme.setBounds(offsetWidth+marginLeft, offsetHeight+marginTop, offsetWidth+marginLeft+petitBonhommeSize, offsetHeight+marginTop+petitBonhommeSize); 
        petitBonhomme.draw(canvas);
        // The arrow is 10 px wide and 15 px tall, starting 15 px in from the window's right edge,
        // so 5 px of padding remain, and 13 px down from the top.
        fleche.setBounds(offsetWidth+INFO_WINDOW_WIDTH-flecheHeight, offsetHeight+13, offsetWidth+INFO_WINDOW_WIDTH-flecheHeight+flecheWidth, offsetHeight+13+flecheHeight); 
        fleche.draw(canvas);

       
        // The text baseline is 40 px from the window's left edge, clear of the 35 px icon area,
        // and 25 px from its top.
        canvas.drawText(selectedTitle, offsetWidth+TEXT_OFFSET_X, offsetHeight+TEXT_OFFSET_Y, getTextPaint());
        
      }
  }



};
