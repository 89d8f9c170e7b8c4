/*
 * Shows a list of map points as markers and lets one of them be selected by tapping. Each change
 * to the list is followed by populate so the base overlay sees the new items. A tap on a marker
 * stores its index in marqueurSelected, and the next draw paints a rounded bubble above that
 * marker with an icon, the title and an arrow. draw also stores the bubble's screen rectangle, so
 * a later tap inside it calls parentClass.displayDetailedView with the selected index. The bubble
 * can only be hit after a draw has run with a selection.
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

import net.bellarix.android.activity.MuseeDetailActivity;

public class POIItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	private Drawable defaultMarker;
	private Drawable petitBonhomme;
	private Drawable fleche;
	private ArrayList<OverlayItem> myOverlays;
	private MapView thisMapView;
	private Paint innerPaint,borderPaint,textPaint;
	/**
	 * Index into myOverlays of the selected item, or -1 for none; removeItem keeps it pointing at
	 * the same item.
	 */
	private int marqueurSelected = -1;
	Paint paint1 = new Paint();
	Paint paint2 = new Paint();
	MuseeDetailActivity parentClass;
	
	/**
	 * markers needs at least three entries: [0] is the default marker anchored bottom-centre, [1]
	 * the icon inside the bubble and [2] the arrow.
	 */
	public POIItemizedOverlay(Drawable [] markers, MapView mapView,MuseeDetailActivity theParentClass) {
		super(boundCenterBottom(markers[0]));
		
		parentClass=theParentClass;

		defaultMarker = markers[0];
		petitBonhomme = markers[1];
		fleche = markers[2];
		myOverlays = new ArrayList<OverlayItem>();
		thisMapView = mapView;
		populate();
	}
	public void addNewItem(GeoPoint point, String title, String snippet) {
		myOverlays.add(new OverlayItem(point, title, snippet));
		populate();
	}
	/**
	 * Negative indexes are ignored, but populate still runs. The selection follows its item.
	 */
	public void removeItem(int i) {
		if(i>=0){
		myOverlays.remove(i);
		if(i==marqueurSelected) marqueurSelected=-1;
		else if(i<marqueurSelected) marqueurSelected--;
		}
		populate();
	}
	@Override
	protected OverlayItem createItem(int i) {
		return myOverlays.get(i);
	}
	public void addOverlayWithIcon(OverlayItem overlay,Drawable marker) {
		overlay.setMarker(boundCenterBottom(marker));
		myOverlays.add(overlay);
		populate();
	}
	public void addOverlayCenterWithIcon(OverlayItem overlay,Drawable marker) {
		overlay.setMarker(boundCenter(marker));
		myOverlays.add(overlay);
		populate();
	}
	public void addOverlay(OverlayItem overlay) {
		myOverlays.add(overlay);
		populate();
	}
	@Override
	public int size() {
		return myOverlays.size();
	}
	/**
	 * Pixel bounds of the bubble last drawn, stored by draw for the hit test in onTap(GeoPoint,
	 * MapView); it is null until a bubble has been drawn.
	 */
	Rect buttonSlectedMarqueur ;
	public Paint getInnerPaint() {
		if ( innerPaint == null) {
			innerPaint = new Paint();
			innerPaint.setARGB(225, 75, 75, 75); //inner
			innerPaint.setAntiAlias(true);
		}

		return innerPaint;
	}

	public Paint getBorderPaint() {
		if ( borderPaint == null) {
			borderPaint = new Paint();
			borderPaint.setARGB(255, 255, 255, 255); //borderline
			borderPaint.setAntiAlias(true);
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setStrokeWidth(2);
		}

		return borderPaint;
	}
	public Paint getTextPaint(){
		if(textPaint == null){
			textPaint = new Paint();
			textPaint.setARGB(255, 255, 255, 255); //text
			textPaint.setAntiAlias(true);
		}
		return textPaint;
	}
	@Override
	protected boolean onTap(int i) {
		Log.e("POIItemizedOverlay","ONTAP index : "+i+" place : "+myOverlays.get(i).getTitle());
		// Only the selection changes here; the bubble appears on the next draw.
		marqueurSelected = i;
		return true;
	}
	public boolean onTap(GeoPoint p ,MapView mv){
		Point point = new Point();
		Projection myProjection = mv.getProjection();
		myProjection.toPixels(p,point);	
		// A tap inside the bubble of a still-valid selection opens the detail view for that index
		// and leaves the selection unchanged.
		if(marqueurSelected >= 0 && marqueurSelected < myOverlays.size()&& point.x >= buttonSlectedMarqueur.left &&
				point.x < buttonSlectedMarqueur.right && point.y >= buttonSlectedMarqueur.top && point.y<buttonSlectedMarqueur.bottom){
			Log.v("---onTap(GeoPoint p, MapView mv)------> ","TapIsOnBoutton Rect");
			parentClass.displayDetailedView(marqueurSelected);
		}
		else{
			// Select the marker under the tap, if any
			for(int i=0; i<myOverlays.size(); i++){
				OverlayItem item = getItem(i);
				Point pointTest = new Point();
				myProjection.toPixels(item.getPoint(),pointTest);
				int sizeOfMarKer=60;
				Log.e("OverlayItem item : myOverlays ----> ",String.valueOf(i)+" : "+ String.valueOf(pointTest.x)+ " - " + String.valueOf(pointTest.y));
				// Hit box is 60x60 above the marker's point, where the marker is drawn (bottom
				// centre on the point). A marker at (100,200) accepts x in [70,130) and y in [140,200).
				if ((point.x>= (pointTest.x - (sizeOfMarKer/2)))  && (point.x< (pointTest.x + (sizeOfMarKer/2))) && (point.y>= (pointTest.y  - sizeOfMarKer)) && (point.y< pointTest.y)){
					marqueurSelected = i;
					Log.e("POIItemizedOverlay", "ONTAP index : "+ marqueurSelected +" place : "+myOverlays.get(marqueurSelected).getTitle());
					return true;
				}
			}
			// A tap that hits neither the bubble nor a marker clears the selection; every path
			// returns true, so the tap is always reported as handled.
			marqueurSelected = -1 ;
		}
		return true;
	}
	public double round(float what,int howmuch)
	{
		// Scales by 10^howmuch, adds 0.5 and truncates to int, then scales back: round(80.6f, 0)
		// gives (int)81.1 = 81, so 81.0.
		return (((int) (what*Math.pow(10,howmuch)+0.5)) / Math.pow(10,howmuch));
	}

	@Override
	public void draw (Canvas canvas, MapView mapView, boolean shadow){
		try{
			super.draw(canvas, mapView, shadow);
			if (marqueurSelected >= 0 && marqueurSelected < myOverlays.size()) {
				String title = myOverlays.get(marqueurSelected).getTitle();
				GeoPoint geoPoint = myOverlays.get(marqueurSelected).getPoint();

				Point point = new Point();
				Projection myProjection = thisMapView.getProjection();
				myProjection.toPixels(geoPoint,point);	

				int INFO_WINDOW_WIDTH = 215;
				int INFO_WINDOW_HEIGHT = 40;
				int petitBonhommeSize = 30;
				int flecheWidth = 10;
				int flecheHeight = 15;
				int margin=5;
				float[] textWidth = new float[1];
				textWidth[0]=0f;
				Paint stringPaint = new Paint();
				// Space left for text is 215-30-10-5*5 = 150 px. breakText returns how many
				// characters fit and writes their width into textWidth.
				int howMuchWillBeDrawn = stringPaint.breakText(title, true, INFO_WINDOW_WIDTH - petitBonhommeSize -flecheWidth-margin-margin-margin-margin-margin, textWidth);
				String subString = "";
				if(howMuchWillBeDrawn < title.length()){
					// A title that does not fit keeps howMuchWillBeDrawn-1 characters plus "...",
					// and the window stays 215 px wide; if 20 characters fit, 19 are shown
					// followed by the dots.
					subString = title.substring(0, howMuchWillBeDrawn-1);
					subString = subString+"...";
				}
				else{
					subString = title;
					// A title that fits shrinks the window to the text width plus the fixed parts:
					// text of 80.4 px gives 80 + 30 + 10 + 25 = 145 px.
					INFO_WINDOW_WIDTH = (new Double(round(textWidth[0],0)).intValue())+petitBonhommeSize+flecheWidth+margin+margin+margin+margin+margin;
				}

				RectF bubble = new RectF(0,0,INFO_WINDOW_WIDTH,INFO_WINDOW_HEIGHT);
				int offsetX = point.x- (INFO_WINDOW_WIDTH /2);
				// The bubble is centred horizontally on the marker, with its bottom 50 px above
				// the point; for a point at (100,200) and width 145, offsetX = 100 - 72 = 28 and
				// offsetY = 200 - 40 - 50 = 110.
				int offsetY = point.y-INFO_WINDOW_HEIGHT-50;
				bubble.offset(offsetX,offsetY);
				buttonSlectedMarqueur = new Rect(offsetX, offsetY, offsetX + INFO_WINDOW_WIDTH, offsetY + INFO_WINDOW_HEIGHT);
				// The fill is drawn first so the white border stroke lies on top of it.
				canvas.drawRoundRect(bubble, 5, 5, getInnerPaint());
				canvas.drawRoundRect(bubble, 5, 5, getBorderPaint());
				int textOffsetX = 40;
				int textOffsetY = 25;
				int iconPadding = 5;
				petitBonhomme.setBounds(offsetX+iconPadding,offsetY+iconPadding,offsetX+iconPadding+petitBonhommeSize,offsetY+iconPadding+petitBonhommeSize);
				petitBonhomme.draw(canvas);
				// The arrow sits near the right edge, from width-15 to width-5 across and 13 to 28
				// px down from the bubble's top.
				fleche.setBounds(offsetX + INFO_WINDOW_WIDTH-petitBonhommeSize/2,offsetY + 13,offsetX + INFO_WINDOW_WIDTH-petitBonhommeSize/2+flecheWidth,offsetY + 13+flecheHeight);
				fleche.draw(canvas);
				canvas.drawText(subString, offsetX+textOffsetX, offsetY+ textOffsetY, getTextPaint());	
			}
		}
		catch(java.lang.ArrayIndexOutOfBoundsException  e){
			Log.v("draw(Canvas canvas, MapView mapView, boolean shadow) ----->","ArrayIndexOutOfBoundsException");
		}
	}
}
