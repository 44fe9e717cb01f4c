/*
 * Draws a 10-by-10 board with pieces, edge labels, crossed-out captured pieces and candidate move
 * routes, and turns taps into cell selections or route choices for a MoveEngine that must be set
 * with setBoardAdapter before the first draw or touch. onMeasure forces a square size,
 * onSizeChanged allocates the background bitmap and tap radius, and onDraw recomputes the cell
 * size and board offsets that toScreenPoint and onTouchEvent then reuse. Pieces stored by row and
 * column are drawn on a diagonal grid through the same mapping that toScreenPoint applies. When
 * routes are shown, their numbered click spots are stored in the adapter and awaitingRouteChoice
 * makes the next tap pick one; that route's board then goes to the OnValidMoveListener. When
 * AppState reports not white, most drawing is rotated 180 degrees and taps are mirrored to match.
 */
package com.torrovel.cc100.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.FillType;
import android.graphics.Rect;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.torrovel.cc100.R;
import com.torrovel.cc100.model.Board;
import com.torrovel.cc100.model.Candidate;
import com.torrovel.cc100.model.Cell;
import com.torrovel.cc100.model.Piece;
import com.torrovel.cc100.state.AppState;
import com.torrovel.cc100.matching.MoveEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Instance layout fields are written by onDraw and onSizeChanged and read by onTouchEvent, so a
 * tap is interpreted with the geometry of the most recent draw.
 */
public class CheckView extends View {
  
  /**
   * Called from notifyValidMove after a route tap, with the board the adapter holds after it was
   * replaced by the chosen candidate's inField, and that candidate's route.
   */
  public interface OnValidMoveListener  {
    public void onValidMove(Board targetBoard, List<Cell> route);
  }
  
  /**
   * Repeat-tiled textures for light and dark squares, static so every CheckView shares them; they
   * are also swapped onto squarePaint for the edge labels.
   */
  private static BitmapShader whitePattern, blackPattern;

  /**
   * Every draw and touch dereferences this adapter, so setBoardAdapter has to run before the view
   * is drawn or touched.
   */
  private MoveEngine boardAdapter;
  /**
   * 0 means the next field tap goes to selectStart, 1 means it goes to selectEnd; it only advances
   * when the adapter accepts the cell.
   */
  private int selectState;
  /**
   * Side of the square measured in onMeasure, used to mirror tap coordinates when the board is
   * drawn rotated.
   */
  private int squareSize;
  
  /**
   * Canvas size from the last draw; its centre is the pivot of the 180-degree rotation.
   */
  private int width;
  private int height;
  
  private Path path;
  /**
   * The square board is centred in the longer dimension, so only one of offsetX and offsetY is
   * non-zero after a draw.
   */
  private float offsetX;
  private float offsetY;
  private float cellSize;
  /**
   * Half the side of the square hit box around a click spot, 0.3 of a cell.
   */
  private float touchRadius;
  /**
   * True once click spots are on screen; it decides whether ACTION_DOWN is a route choice or a
   * field selection.
   */
  private boolean awaitingRouteChoice;

  private OnValidMoveListener validMoveListener;
  
  /**
   * Recreated in onSizeChanged to match the view size and drawn at the origin at the start of
   * every onDraw.
   */
  private Bitmap boardBitmap;
  private int textAppearanceId;
  private String labelText = "";
  private int textColor = Color.BLACK;
  
  /**
   * Static and shared: its shader and text settings are overwritten per square and per label, so
   * each use must set the shader first.
   */
  private static Paint squarePaint;
  private static Paint whiteFillPaint;
  private static Paint blackFillPaint;
  private static Paint whiteAltFillPaint;
  private static Paint blackAltFillPaint;
  private static Paint whiteMarkFillPaint;
  private static Paint blackMarkFillPaint;
  private static Paint whiteHighlightPaint;
  private static Paint blackHighlightPaint;
  /**
   * Ten paints each, indexed by route colour; routePaints draw route lines and click circles with
   * width 6, routeColorPaints fill the arrowheads.
   */
  private static Paint[] routePaints;
  private static Paint[] routeColorPaints;
  /**
   * Crosses over captured pieces use darkGrayPaint on white pieces and grayPaint on black ones.
   */
  private static Paint grayPaint;
  private static Paint darkGrayPaint;
  private static Paint whiteStrokePaint;
  private static Paint blackStrokePaint;
  private static Paint whiteAltStrokePaint;
  private static Paint blackAltStrokePaint;
  private static Paint whiteMarkStrokePaint;
  private static Paint blackMarkStrokePaint;
  private static Paint bitmapPaint;
  /**
   * Bold, horizontally centred text for the route numbers; its size is set from cellSize on every
   * draw.
   */
  private static TextPaint labelPaint;

  /**
   * Ten ARGB hex colours parsed by Color.parseColor into routePaints and routeColorPaints at the
   * same index.
   */
  private static final String[] routeColors = new String[] {
    "#FF3399ff", "#FFffff00", "#FF33cc33", 
    "#FFcc6666", "#FF669999", "#FFff9933",
    "#FF00ffff", "#FF3333cc", "#FF6666cc", "#FF119966"};
  
  /**
   * Chains through the two-argument constructor with null attrs, so attribute reading and paint
   * setup happen there.
   */
  public CheckView(Context context) {
    this(context, null);
    awaitingRouteChoice = false;
  }
  
  /**
   * Reached from both shorter paths, so readAttributes runs twice per view here: once inside the
   * three-argument constructor and once after it; the null checks in initPaints keep the second
   * run from rebuilding the shared paints.
   */
  public CheckView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
    readAttributes(context, attrs);
  }
  
  public CheckView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    readAttributes(context, attrs);
  }

  /**
   * Decodes the drawable and tiles it with a repeating shader, so the texture fills any circle
   * size; round joins and a corner effect of radius 10 soften edges, for piece bodies and rings.
   */
  private static Paint createFillPaint(View v, int resourceId) {
    Bitmap bitmap = BitmapFactory.decodeResource(v.getResources(), resourceId);
    BitmapShader shader = new BitmapShader(bitmap, TileMode.REPEAT, TileMode.REPEAT);
    Paint fillPaint = new Paint();
    fillPaint.setShader(shader);
    fillPaint.setStyle(Style.FILL_AND_STROKE);
    fillPaint.setStrokeWidth(1.0f);
    fillPaint.setDither(true);
    fillPaint.setStrokeJoin(Join.ROUND);
    fillPaint.setStrokeCap(Cap.ROUND);
    fillPaint.setPathEffect(new CornerPathEffect(10));
    fillPaint.setAntiAlias(true);
    return fillPaint;
  }

  /**
   * Same tiled texture as createFillPaint but with miter joins, butt caps and no corner effect, so
   * the badge outline keeps sharp points.
   */
  private static Paint createStrokePaint(View v, int resourceId) {
    Bitmap bitmap= BitmapFactory.decodeResource(v.getResources(), resourceId);
    BitmapShader shader = new BitmapShader(bitmap, TileMode.REPEAT, TileMode.REPEAT);
    Paint strokePaint = new Paint();
    strokePaint.setShader(shader);
    strokePaint.setAntiAlias(true);
    strokePaint.setStyle(Style.FILL_AND_STROKE);
    strokePaint.setStrokeMiter(1.0f);
    strokePaint.setStrokeWidth(1.0f);
    strokePaint.setDither(true);
    strokePaint.setStrokeJoin(Join.MITER);
    strokePaint.setStrokeCap(Cap.BUTT);
    return strokePaint;
  }
  
  /**
   * Maps a row and column, possibly fractional after a lane offset, to a pixel point in a new
   * Piece. Example with cellSize 40, zero board offsets and offset 20: row 2, col 3 gives x = 40 *
   * (5 + 3 - 2) + 20 = 260 and y = 40 * (3 + 2 - 5 + 1) + 20 = 60.
   */
  private Piece toScreenPoint(float row, float col, float offset) {
    float x = offsetX + cellSize * (5 + col - row) + offset;
    float y = offsetY + cellSize * (col + row - 5 + 1) + offset;

    Piece screenPnt = new Piece();
    screenPnt.setCenterx(x);
    screenPnt.setCentery(y);
    return screenPnt;    
  }
  
  private void readAttributes(Context context, AttributeSet attrs) {
    // The label text is null when the attribute is absent. The text appearance defaults to the
    // device text style. The finally block recycles the array even if reading throws.
    TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CheckView, 0, 0);
    try {
      labelText = a.getString(R.styleable.CheckView_cvLabel);
      textAppearanceId = a.getResourceId(R.styleable.CheckView_cvTextAppearance, android.R.style.TextAppearance_DeviceDefault);
    } finally {
      a.recycle();
    }
    // Runs after the attribute read; it also clears selectState and awaitingRouteChoice, so any
    // selection in progress is dropped when this runs.
    initPaints();
  }
  
  /**
   * Each line runs from cellSize before to cellSize after the centre along a 45-degree diagonal,
   * so the X fits inside a circle of that radius; onDraw passes the piece radius here.
   */
  private void drawCross(Canvas canvas, float x, float y, float cellSize, Paint paint) {
    canvas.drawLine(x - (float) Math.cos((float) Math.PI / 4) * cellSize, y - (float) Math.sin((float) Math.PI / 4)* cellSize, 
        x + (float) Math.cos((float) Math.PI / 4) * cellSize, y + (float) Math.sin((float) Math.PI / 4)*cellSize, paint);
    canvas.drawLine(x - (float) Math.cos((float) Math.PI / 4) * cellSize, y + (float) Math.sin((float) Math.PI / 4)* cellSize, 
            x + (float) Math.cos((float) Math.PI / 4) * cellSize, y - cellSize * (float) Math.sin((float) Math.PI / 4), paint);
  }

  /**
   * Four concentric circles alternating fill and ring paint, each 1/16 cell smaller; larger ones
   * go first so the smaller ones paint over them. Example: cellSize 48, radius 20.8 gives radii
   * 20.8, 17.8, 14.8 and 11.8.
   */
  private void drawRingPiece(Canvas canvas, float cx, float cy, float radius, Paint fillPaint, Paint ringPaint) {
    canvas.drawCircle(cx, cy, radius, fillPaint);
    canvas.drawCircle(cx, cy, radius - 0.0625f * cellSize, ringPaint);
    canvas.drawCircle(cx, cy, radius - 2 * 0.0625f * cellSize, fillPaint);
    canvas.drawCircle(cx, cy, radius - 3 * 0.0625f * cellSize, ringPaint);
  }

  /**
   * An outer band in ringPaint 1/16 cell wide, then the body, then the badge at 0.8 of the radius
   * on top.
   */
  private void drawBadgedPiece(Canvas canvas, float cx, float cy, float radius, Paint fillPaint, Paint ringPaint, Paint badgePaint) {
    canvas.drawCircle(cx, cy, radius, ringPaint);
    canvas.drawCircle(cx, cy, radius - 0.0625f * cellSize, fillPaint);
    drawBadge(badgePaint, canvas, cx, cy, radius * 0.8f);
  }

  private void drawBadge(Paint paint, Canvas canvas, float cx, float cy, float diameter) {
    // Badge shape; its point follows the board orientation.
    int direction = AppState.getInstance().isWhite() ? 1 : -1;
    // yAdjust sets the depth of the two inner notches and halfpent the half-width of the base.
    float yAdjust = diameter * 0.5f;
    float halfpent = diameter * 0.85f;
    // 25 degrees in radians
    final double tipAngle = 0.4363323129985824;
    // tipY is signed by direction; with direction 1 the tip sits above the centre, with -1 below.
    float tipY = diameter * direction;
    Path path = new Path();
    path.setFillType(FillType.EVEN_ODD);
    // Both base corners share this y, 45 degrees off the centre at distance halfpent, on the side
    // away from the tip.
    float baseY = cy + (float) (halfpent * direction * Math.sin(Math.PI / 4));
    path.moveTo((float) (Math.cos(Math.PI / 4) * halfpent) + cx, baseY);
    path.lineTo(cx - (float) (halfpent * Math.cos(Math.PI / 4)), baseY);
    // Vertices in order: left outer point at 25 degrees and full diameter, left notch at half
    // diameter, top tip, right notch, right outer point. Example, diameter 16 and direction 1: tip
    // at cy - 16, points at cx ± 14.5, cy - 6.76, notches at cx ± 7.25, cy - 3.38, base at cx ±
    // 9.62, cy + 9.62.
    path.lineTo(cx - (float) (Math.cos(tipAngle) * diameter), cy - (float) (Math.sin(tipAngle) * tipY));
    path.lineTo(cx - (float) (yAdjust * Math.cos(tipAngle)), cy - (float) (direction * yAdjust * Math.sin(tipAngle)));
    path.lineTo(cx, cy - tipY);
    path.lineTo((float) (yAdjust * Math.cos(tipAngle)) + cx, cy - (float) (direction * yAdjust * Math.sin(tipAngle)));
    path.lineTo(cx + (float) (diameter * Math.cos(tipAngle)), cy - (float) (tipY * Math.sin(tipAngle)));
    path.close();
    canvas.drawPath(path, paint);
  }

  
  /**
   * Filled triangle whose tip sits on the stop point; the start point only fixes the direction.
   */
  private void drawArrow(Paint paint, Canvas canvas, float startx, float starty, float stopx, float stopy, float arrowLen) {
    final float openingDeg = 40.0f;
    // Half of the 40-degree opening, so each back corner lies 20 degrees off the reversed line
    // direction.
    final double halfOpening = (float) (openingDeg * Math.PI / 180.0) / 2.0;
    
    // Example: from (0, 0) to (100, 0) with arrowLen 20, angle is 0 and the back corners land at
    // about (81.2, 6.84) and (81.2, -6.84).
    float angle = (float) Math.atan2(stopy - starty, stopx - startx);
    
    Path path = new Path();
    path.setFillType(FillType.EVEN_ODD);
    path.moveTo(stopx, stopy);
    path.lineTo((float) (stopx - Math.cos(angle - halfOpening) * arrowLen), (float) (stopy - Math.sin(angle - halfOpening) * arrowLen));
    path.lineTo((float) (stopx - Math.cos(angle + halfOpening) * arrowLen), (float) (stopy - arrowLen * Math.sin(angle + halfOpening)));
    path.close();
    canvas.drawPath(path, paint);    
  }
  
  /**
   * A candidate's position in the route list and its cell count; sorting by length fixes the order
   * in which click spots claim cells.
   */
  private class RouteEntry {
    int index;
    int length;
  }

  /**
   * An arrowhead queued while lines are drawn and painted after all of them, so arrowheads stay on
   * top of every route line.
   */
  private class Segment {
    Paint linePaint;
    Paint arrowPaint;
    Piece start;
    Piece end;
  }

  /**
   * One step between two adjacent cells, shared by every route that uses it in either direction.
   * horizontal means both cells share a row and line is that row; otherwise line is the shared
   * column. If the cells share neither, line stays 0 and horizontal false. offsets maps route
   * index to its lane offset in cell units.
   */
  private class Edge {
    boolean horizontal;
    byte line;
    byte from;
    byte to;
    Map<Integer, Float> offsets;
  }

  /**
   * Draws the given routes with parallel strands kept apart, arrowheads on alternating segments
   * and a numbered click spot per route. It refills the adapter's click spots and sets
   * awaitingRouteChoice so the next tap is read as a route choice. A null or empty list draws nothing.
   */
  private void drawRoutes(List<Candidate> routes, Canvas canvas, float offset) {
    if (routes != null && routes.size() > 0) {
      awaitingRouteChoice = true;
            
      List<RouteEntry> routeEntries = new ArrayList<RouteEntry>(routes.size());
      
      // Keyed by edgeKey, so a step and its reverse land in the same Edge and collect every route
      // index that uses them.
      Map<String,Edge> edges = new HashMap<String,Edge>();
      for(int i = 0; i < routes.size(); i++) {
        List<Cell> r = routes.get(i).getRouteToTarget();
        if (r != null && r.size() > 1) {
          for(int j = 1; j < r.size(); j++) {
            Cell cell1 = r.get(j-1);
            Cell cell2 = r.get(j);
            
            String key = edgeKey(cell1, cell2);
            Edge edge = edges.get(key);
            if (edge == null) {
              edge = new Edge();
              if (cell1.getRow() == cell2.getRow()) {
                edge.line = cell2.getRow();
                edge.horizontal = true;
                edge.from = cell1.getCol();
                edge.to = cell2.getCol();
              } else if (cell1.getCol() == cell2.getCol()) {
                edge.line = cell2.getCol();
                edge.horizontal = false;
                edge.from = cell1.getRow();
                edge.to = cell2.getRow();
              }
            }
            if (edge.offsets == null) {
              edge.offsets = new HashMap<Integer, Float>();
            }
            // Null is a placeholder; the lane pass below replaces it with the route's offset on
            // this edge's line.
            edge.offsets.put(new Integer(i), null);
            edges.put(key, edge);
          }
        }
      }
      
      Map<Integer, List<String>> lines = new HashMap<Integer, List<String>>();
      for (Iterator<String> it = edges.keySet().iterator(); it.hasNext();) {
        String key = it.next();
        Edge edge = edges.get(key);
        // Rows keep their own number as key and columns get 32 added, so row 3 is key 3 and column
        // 3 is key 35, and the two never share lanes.
        Integer lb = edge.horizontal ? edge.line : edge.line + 32;
        List<String> l = lines.get(lb);
        if (l == null) {
          l = new ArrayList<String>();
        }
        l.add(key);
        lines.put(lb, l);
      }
      
      // Each route gets one lane per whole line, so it stays in the same lane along every edge of
      // a straight run on that row or column.
      Iterator<Integer> lit = lines.keySet().iterator();
      while(lit.hasNext()) {
        Map<Integer,Float> lineOffsets = new HashMap<Integer, Float>();
        List<String> lineEdgeKeys = lines.get(lit.next());
        for(Iterator<String> edit = lineEdgeKeys.iterator(); edit.hasNext();) {
          Edge e = edges.get(edit.next());
          for(Iterator<Integer> it = e.offsets.keySet().iterator(); it.hasNext();) {
            Integer rix = it.next();
            Float off = lineOffsets.get(rix);
            // Only 0 is ever stored here, so every route on the line is non-null below and gets a
            // lane.
            if (off == null) {
              lineOffsets.put(rix, new Float(0));
            }
          }
        }
        if (lineOffsets.keySet().size() > 0) {
          int count = 0;
          for(Iterator<Integer> it = lineOffsets.keySet().iterator(); it.hasNext();) {
            Integer rix = it.next();
            Float off = lineOffsets.get(rix);
            if (off != null) {
              // Lanes alternate around the middle: count 0, 1, 2, 3, 4 gives 0, 1, -1, 2, -2 after
              // the integer halving, in the map's iteration order.
              int soff = count % 2 == 1 ? count + 1 : -count;
              soff = soff / 2;
              count++;  
              // Dividing by cellSize keeps the offset in cell units; after toScreenPoint
              // multiplies by cellSize, one lane moves a point 11 pixels along each screen axis.
              // Example: cellSize 44 makes lane 1 equal to 0.25.
              lineOffsets.put(rix, new Float(soff * 11.0f / cellSize));
            }
          }
        }
        // Copies the line's lanes onto each of its edges, where the point calculations read them
        // by route index.
        for(Iterator<String> edit = lineEdgeKeys.iterator(); edit.hasNext();) {
          Edge e = edges.get(edit.next());
          for(Iterator<Integer> it = e.offsets.keySet().iterator(); it.hasNext();) {
            Integer rix = it.next();
            e.offsets.put(rix, lineOffsets.get(rix));
          }
        }
      }
    
      // segcount runs across all routes together, so arrowheads go on every other segment counted
      // over the whole set, not per route.
      List<Segment> segments = new ArrayList<Segment>();
      int i;
      int segcount = 0;
      int cix = 0;
      for(i = 0; i < routes.size(); i++) {
        List<Cell> r = routes.get(i).getRouteToTarget();
        if (r != null && r.size() > 0) {
          RouteEntry re = new RouteEntry();
          re.index = i;
          re.length = r.size();
          routeEntries.add(re);
                
          // The first point is the start cell shifted sideways by the first edge's lane.
          Cell prev = r.get(0);
          Piece p, last;
          p = new Piece();
          last = new Piece();
          for(int j = 1; j < r.size(); j++) {
            segcount++;
            Cell cell = r.get(j);
            String key = edgeKey(prev, cell);
            Edge e = edges.get(key);
            Float loff = e.offsets.get(i);
                  
            if (j == 1) {
              float px = prev.getRow(), py = prev.getCol();
              if (e.horizontal) {
                px = prev.getRow() + loff.floatValue();
              } else {
                py = prev.getCol() + loff.floatValue();
              }
              p = toScreenPoint(px, py, offset);
              last = p;
            }
              
            float x,y;
            if (j < r.size() - 1) {
              Cell next = r.get(j + 1);
              String nextKey = edgeKey(cell, next);
              Edge ne = edges.get(nextKey);
              Float noff = ne.offsets.get(i);
              // At a turn, the corner takes the incoming edge's lane on one axis and the outgoing
              // edge's lane on the other, which is where the two offset strands cross. Example:
              // horizontal lane 0.25 on row 2 turning into column 5 with lane -0.25 puts the
              // corner at row 2.25, column 4.75.
              if (e.horizontal ^ ne.horizontal) {
                if (e.horizontal) {
                  x = cell.getRow() + loff.floatValue();
                  y = next.getCol() + noff.floatValue();
                } else {
                  x = next.getRow() + noff.floatValue();
                  y = cell.getCol() + loff.floatValue();
                }
              } else {
                // A straight step, or a step whose next edge has the same orientation, ends at the
                // cell shifted by the incoming lane.
                x = cell.getRow();
                y = cell.getCol();
                if (!e.horizontal) {
                  y = y + loff.floatValue();
                } else {
                  x = x + loff.floatValue();
                }
              }
            } else {
              // The last cell of the route is shifted by the incoming lane only.
              x = cell.getRow();
              y = cell.getCol();
              if (!e.horizontal) {
                y = y + loff.floatValue();
              } else {
                x = x + loff.floatValue();
              }
            }
            p = toScreenPoint(x, y, offset);
            // Example: a first route of three segments gets arrows on segments 1 and 3; the next
            // route continues at 4, so its second segment gets one.
            if (segcount%2 == 1) {
              Segment s = new Segment();
              s.linePaint = routePaints[cix];
              s.arrowPaint = routeColorPaints[cix];
              s.start = new Piece(last);
              s.end = new Piece(p);
              segments.add(s);
            }
            // Lines are drawn at once; arrowheads wait until the loop below so none is covered by
            // a later line.
            canvas.drawLine(last.getCenterx(), 
                    last.getCentery(), 
                    p.getCenterx(), 
                    p.getCentery(), routePaints[cix]);
            last = p;
            prev = cell;
          }
          // The colour advances once per non-empty route and wraps after ten.
          cix++;
          if (cix > 9) {
            cix = 0;
          }
        }
      }
      
      // Arrowheads are half a cell long.
      float arrowsize = cellSize * 0.5f;
      for(i = 0; i < segments.size(); i++) {
        Segment s = segments.get(i);
        drawArrow(s.arrowPaint, canvas, s.start.getCenterx(), s.start.getCentery(), 
                s.end.getCenterx(), s.end.getCentery(), arrowsize);
      }

      // Place the click spots of the longest routes first.
      Collections.sort(routeEntries,new Comparator() {
        public int compareEntries(RouteEntry o1, RouteEntry o2) {
          // Returns the second length minus the first, so longer routes sort first;
          // Collections.sort is stable, so equal lengths keep their list order.
          return o2.length - o1.length;
        }

        @Override
        public int compare(Object arg0, Object arg1) {
          return compareEntries((RouteEntry) arg0, (RouteEntry) arg1);
        }
      });
      
      // A fresh map per draw, so only spots drawn in this pass can be hit by a later tap; keys are
      // indexes into the route list.
      boardAdapter.setClickSpots(new HashMap<Integer, Piece>());
      // Cells already holding a click spot; later routes move their spot to a free cell of their
      // own where they can.
      ArrayList<Cell> usedCells = new ArrayList<Cell>();
      for(int pos = 0; pos < routeEntries.size(); pos++) {
        RouteEntry re = routeEntries.get(pos);
        int ls = re.index;
        // Route indexes 0 to 9 use their own colour and label 1 to 10; any higher index falls back
        // to colour 0 and label 1.
        int colorIndex = ls;
        if (colorIndex > 9) {
          colorIndex = 0;
        } 
        List<Cell> r = routes.get(ls).getRouteToTarget();
        if (r != null && r.size() > 0) {
          Paint p = routePaints[colorIndex];
          // locateRouteStep applies the same lane and corner rules as the lines, so the circle
          // sits on the route's own strand; its radius of 0.3 cell matches touchRadius.
          Piece clickSpot = locateRouteStep(r, nextStepIndex(r, usedCells), offset, edges, ls);
          canvas.drawCircle(clickSpot.getCenterx(), clickSpot.getCentery(), cellSize * 0.3f, p);

          labelPaint.setTextSize(cellSize * 0.3f);
          String text = String.valueOf(colorIndex + 1);
          
          Rect bounds = new Rect();
          labelPaint.getTextBounds(text, 0, text.length(), bounds);
          float textWidth = bounds.width();
          float textHeight = bounds.height();
          
          // The extra turn about a point half a text height below the spot undoes the board
          // rotation, so the number reads upright; with the baseline at 1.5 text heights below,
          // the glyphs still end up centred on the spot.
          if (!AppState.getInstance().isWhite()) {
            canvas.save();
            canvas.rotate(180.0f, clickSpot.getCenterx(), clickSpot.getCentery() + textHeight/2);
            canvas.drawText(String.valueOf(colorIndex + 1), clickSpot.getCenterx(), 
                clickSpot.getCentery() + textHeight * 1.5f, labelPaint);
            canvas.restore();
          } else {
            canvas.drawText(String.valueOf(colorIndex + 1), 
                clickSpot.getCenterx(), clickSpot.getCentery() + textHeight / 2, labelPaint);            
          }

          // Stored under the route index, which onTouchEvent passes to setSelectedIndex on a hit.
          boardAdapter.getClickSpots().put(new Integer(ls), clickSpot);
        }
      }
    }
  }
  
  /**
   * Concatenates the decimal values of the smaller row, smaller column, larger row and larger
   * column with no separator; example (2, 6) and (2, 5) both give "2526", so both travel
   * directions map to one edge.
   */
  private String edgeKey(Cell cell1, Cell cell2) {
    // Always set x1 =< x2 and y1 =< y2
    return 
      String.valueOf(Math.min(cell1.getRow(), cell2.getRow())) 
      + String.valueOf(Math.min(cell1.getCol(), cell2.getCol())) 
      + String.valueOf(Math.max(cell1.getRow(), cell2.getRow())) 
      + String.valueOf(Math.max(cell1.getCol(), cell2.getCol()));
  }
  
  /**
   * Returns the screen point of a route's cell at step using the lane and corner rules of the
   * line-drawing loop. step must be at least 1, and the edges before and after it must already
   * hold an offset for routeIndex.
   */
  private Piece locateRouteStep(List<Cell> r, int step, float offset, Map<String,Edge> edges, int routeIndex) {
    Cell cell = r.get(step);
    Cell cellBefore = r.get(step - 1);
    String keyBefore = edgeKey(cellBefore, cell);
    Edge eBefore = edges.get(keyBefore);
    Float loff = eBefore.offsets.get(routeIndex);
    
    float x, y;
    // An inner step may be a corner and needs the next edge's lane; the last step uses only the
    // incoming lane.
    if (step < r.size() - 1) {
      Cell cellNext = r.get(step + 1);
      String keyNext = edgeKey(cell, cellNext);
      Edge eNext = edges.get(keyNext);
      Float noff = eNext.offsets.get(routeIndex);
      if (eBefore.horizontal ^ eNext.horizontal) {
        if (eBefore.horizontal) {
          x = cell.getRow() + loff.floatValue();
          y = cellNext.getCol() + noff.floatValue();
        } else {
          x = cellNext.getRow() + noff.floatValue();
          y = cell.getCol() + loff.floatValue();
        }
      } else {
        x = cell.getRow();
        y = cell.getCol();
        if (!eBefore.horizontal) {
          y += loff.floatValue();
        } else {
          x += loff.floatValue();
        }
      }
    } else {
      x = cell.getRow();
      y = cell.getCol();
      if (!eBefore.horizontal) {
        y += loff.floatValue();
      } else {
        x += loff.floatValue();
      }
    }
    return toScreenPoint(x,y,offset);
  }
  
  /**
   * Picks the step where a route's click spot goes and records that cell in usedCells. It starts
   * at step 1, the first cell after the start, and advances past cells already in usedCells. If
   * every later cell is taken, it settles on the last cell even though that cell is used. The route
   * needs at least two cells. Example: route A, B, C, D with B already taken gives step 2, cell C.
   */
  int nextStepIndex(List<Cell> route, List<Cell> usedCells) {
    int idx = 1;
    // With nothing used yet, the first route takes step 1 without any check.
    if (usedCells.size() >= 1) {
      while (containsCell(usedCells, route.get(idx))) {
        if (idx < route.size() - 1) {
          idx++;
        } else {
          // Every later cell is taken; the loop stops on the last cell, which is also added to
          // usedCells.
          idx = route.size() - 1;
          break;
        }
      }
    }
    // Recording the cell steers the following routes away from it.
    usedCells.add(route.get(idx));
    return idx;
  }
  
  /**
   * Matches by row and column, so different Cell objects at the same position count as the same
   * cell.
   */
  private boolean containsCell(List<Cell> list1, Cell cell) {
    boolean contains = false;
    for(int i = 0; i < list1.size(); i++) {
      Cell c2 = list1.get(i);
      // Stops at the first match.
      if (c2.getCol() == cell.getCol() && c2.getRow() == cell.getRow()) {
        contains = true;
        break;
      }      
    }
    return contains;
  }
  
  /**
   * Paints and shaders are static, shared by every CheckView and created only while still null.
   * The first instance's resources decode them and later calls reuse them. path, selectState and
   * awaitingRouteChoice belong to the instance and are reset on every call.
   */
  private void initPaints() {
    path = new Path();
    
    // Every block checks for null first, so only the first view to run this decodes bitmaps; later
    // views reuse the static objects.
    if (bitmapPaint == null) {
      bitmapPaint = new Paint(Paint.DITHER_FLAG);
    }
    
    // The light and dark square textures come from separate pattern drawables, tiled without
    // scaling.
    if (blackPattern == null) {
      Bitmap blackBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bpattern);
      blackPattern = new BitmapShader(blackBitmap, TileMode.REPEAT, TileMode.REPEAT);
    }
  
    if (whitePattern == null) {
      Bitmap whiteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wpattern);
      whitePattern = new BitmapShader(whiteBitmap, TileMode.REPEAT, TileMode.REPEAT);
    }
  
    if (squarePaint == null) {
      squarePaint = new Paint();
      squarePaint.setStyle(Style.FILL);
    }
    
    // Each piece texture gets a fill paint for bodies and a stroke paint for badges, from the same
    // drawable.
    if (blackFillPaint == null) {
      blackFillPaint = createFillPaint(this, R.drawable.black2);
    }

    if (blackStrokePaint == null) {
      blackStrokePaint = createStrokePaint(this, R.drawable.black2);
    }
    
    if (whiteFillPaint == null) {
      whiteFillPaint = createFillPaint(this, R.drawable.white1);
    }

    if (whiteStrokePaint == null) {
      whiteStrokePaint = createStrokePaint(this, R.drawable.white1);
    }
    
    if (whiteAltFillPaint == null) {
      whiteAltFillPaint = createFillPaint(this, R.drawable.white2);
    }
    
    if (whiteAltStrokePaint == null) {
      whiteAltStrokePaint = createStrokePaint(this, R.drawable.white2);
    }

    if (blackAltFillPaint == null) {
      blackAltFillPaint = createFillPaint(this, R.drawable.black1);
    }
    
    if (blackAltStrokePaint == null) {
      blackAltStrokePaint = createStrokePaint(this, R.drawable.black1);
    }
    
    if (blackMarkFillPaint == null) {
      blackMarkFillPaint = createFillPaint(this, R.drawable.black10);
    }
    
    if (blackMarkStrokePaint == null) {
      blackMarkStrokePaint = createStrokePaint(this, R.drawable.black10);
    }

    if (whiteMarkFillPaint == null) {
      whiteMarkFillPaint = createFillPaint(this, R.drawable.white10);
    }
    
    if (whiteMarkStrokePaint == null) {
      whiteMarkStrokePaint = createStrokePaint(this, R.drawable.white10);
    }
    
    // The highlight paints are new Paint objects over the same textures as the alternate fills, so
    // changing one does not touch the other.
    if (whiteHighlightPaint == null) {
      whiteHighlightPaint = createFillPaint(this, R.drawable.white2);
    }
    
    if (blackHighlightPaint == null) {
      blackHighlightPaint = createFillPaint(this, R.drawable.black1);
    }
    
    // One line paint per routeColors entry: width 6, round caps and joins, colour from the entry
    // at the same index.
    if (routePaints == null) {
      routePaints = new Paint[10];
      for(int cix = 0; cix < routePaints.length; cix++) {
        if (routePaints[cix] == null) {
          routePaints[cix] = new Paint();
          routePaints[cix].setStyle(Style.FILL_AND_STROKE);
          routePaints[cix].setStrokeWidth(6f);
          routePaints[cix].setDither(true);
          routePaints[cix].setStyle(Style.FILL_AND_STROKE);
          routePaints[cix].setStrokeJoin(Join.ROUND);
          routePaints[cix].setStrokeCap(Cap.ROUND);
          routePaints[cix].setPathEffect(new CornerPathEffect(10));
          routePaints[cix].setAntiAlias(true);
          routePaints[cix].setColor(Color.parseColor(routeColors[cix]));
        }
      }
    }
    
    // The later setStrokeWidth(1.0f) leaves the width at 1, so arrowheads are filled triangles
    // with a thin outline.
    if (routeColorPaints == null) {
      routeColorPaints = new Paint[10];
      for(int cix = 0; cix < routeColorPaints.length; cix++) {
        if (routeColorPaints[cix] == null) {
          routeColorPaints[cix] = new Paint();
          routeColorPaints[cix].setColor(Color.parseColor(routeColors[cix]));
          routeColorPaints[cix].setAntiAlias(true);
          routeColorPaints[cix].setStyle(Style.FILL_AND_STROKE);
          routeColorPaints[cix].setStrokeMiter(1.0f);
          routeColorPaints[cix].setStrokeWidth(6.0f);
          routeColorPaints[cix].setDither(true);
          routeColorPaints[cix].setStrokeJoin(Join.MITER);
          routeColorPaints[cix].setStrokeCap(Cap.BUTT);
          routeColorPaints[cix].setStrokeWidth(1.0f);
        }
      }
    }

    // Black text; its size is set each time before drawing a label.
    if (labelPaint == null) {
      labelPaint = new TextPaint();
      labelPaint.setColor(Color.BLACK);
      labelPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
      labelPaint.setTextAlign(Align.CENTER);
    }

    // Light gray, width 6, for crosses over captured black pieces.
    if (grayPaint == null) {
      grayPaint = new Paint();
      grayPaint.setStyle(Style.FILL_AND_STROKE);
      grayPaint.setStrokeWidth(6f);
      grayPaint.setDither(true);
      grayPaint.setStrokeJoin(Join.ROUND);
      grayPaint.setStrokeCap(Cap.ROUND);
      grayPaint.setPathEffect(new CornerPathEffect(10));
      grayPaint.setAntiAlias(true);
      grayPaint.setColor(Color.LTGRAY);
    }

    // Dark gray, width 6, for crosses over captured white pieces.
    if (darkGrayPaint == null) {
      darkGrayPaint = new Paint();
      darkGrayPaint.setStyle(Style.FILL_AND_STROKE);
      darkGrayPaint.setStrokeWidth(6f);
      darkGrayPaint.setDither(true);
      darkGrayPaint.setStrokeJoin(Join.ROUND);
      darkGrayPaint.setStrokeCap(Cap.ROUND);
      darkGrayPaint.setPathEffect(new CornerPathEffect(10));
      darkGrayPaint.setAntiAlias(true);
      darkGrayPaint.setColor(Color.DKGRAY);
    }

    selectState = 0;
    awaitingRouteChoice = false;
  }
  
  /**
   * Clears the route selection state and redraws the view.
   */
  public void reset() {
    // -1 means no route is selected. With awaitingRouteChoice false, the next tap starts field
    // selection.
    boardAdapter.setSelectedIndex(-1);
    // Without moves, onDraw's route block has nothing to lay out and no click spots are added.
    boardAdapter.setMoves(null);
    boardAdapter.setEnabled(false);
    awaitingRouteChoice = false;
    selectState = 0;
    // Only schedules a redraw; the cleared state is drawn on the next onDraw.
    invalidate();
  }
  
  /**
   * Passes the current board and the selected candidate's route. getSelectedIndex() must be a
   * valid candidate index.
   */
  public void notifyValidMove() {
    if (validMoveListener != null) {
      // getMoves() must be non-null; the board passed is whatever setCurrentBoard stored last,
      // which onTouchEvent sets right before calling this.
      validMoveListener.onValidMove(getBoardAdapter().getCurrentBoard(), getBoardAdapter().getMoves().get(getBoardAdapter().getSelectedIndex()).getRouteToTarget());
    }
  }
  
  public MoveEngine getBoardAdapter() {
    return boardAdapter;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // The background bitmap goes down first, before any rotation, so it is never flipped.
    canvas.drawBitmap(boardBitmap, 0, 0, bitmapPaint);

    byte fieldFrom = -1, fieldTo = -1;
    // Width and height are also the rotation pivot, halved below.
    height = canvas.getHeight();
    width = canvas.getWidth();
    
    // The squares are rotated for black; the rotation is undone before the edge labels.
    if (!AppState.getInstance().isWhite()) {
      canvas.save();
      canvas.rotate(180.0f, width/2, height/2);
    }
    
    cellSize = 0f;
    offsetX = 0f;
    offsetY = 0f;
    int squareDim = 0;
    // Centres the square board in the longer dimension. Example: a 800 by 1000 canvas gives
    // offsetY 100, squareDim 800 and cellSize 80.
    if (height > width) {
      offsetY = (height - width) / 2;
      squareDim = width;
    } else {
      offsetX = (width - height) / 2;
      squareDim = height;
    }
    // Integer division, so cellSize is a whole number of pixels; 805 gives 80.
    cellSize = squareDim/10;
    
    // radius and offset of piece in cell
    float pieceRadius = cellSize/2 - cellSize * 0.06666667f;
    
    // Moves points from a cell's corner to its centre.
    float pieceOffset = cellSize/2;
    Paint fillPaint;
    Paint ringPaint;
    Paint badgePaint;
    
    /*
     * Draw the field
     */
    boolean inputAllowed = 
      (boardAdapter.getStart() != null 
          && boardAdapter.getEnd() != null
          && boardAdapter.isEnabled()
          || !boardAdapter.isEnabled())
          && boardAdapter.getSelectedIndex() >= 0;
    // inputAllowed, computed just above, is true only with a selected route and either a disabled
    // adapter or an enabled one with both start and end set; then the adapter may swap the paint
    // of dark squares.
    for(int y = 0; y < 10; y++) {
      for(int x = 0; x < 10; x++) {
        Paint p = squarePaint;
        // Squares with an even sum of column and row take the light texture.
        if ((x + y) % 2 == 0) {
          // white field
          p.setShader(whitePattern);
        } else {
          // black field
          p.setShader(blackPattern);
          // highlightRoute receives row then column and returns the paint to use for this square.
          if (inputAllowed) {
            p = boardAdapter.highlightRoute(y, x, p);
          }
        }
        // Squares are laid out on the straight grid; only pieces and routes use the diagonal
        // mapping.
        canvas.drawRect(offsetX + x * cellSize, offsetY + y * cellSize,
                        offsetX + (x + 1) * cellSize, offsetY + (y + 1) * cellSize, p);
      }
    }
    
    // Labels are drawn unrotated so they stay readable for both sides; their order is reversed for
    // black instead.
    if (!AppState.getInstance().isWhite()) {
      canvas.restore();
    }
    
    /*
     * Draw the edges
     */
    for (int k = 0; k < 10; k++) {
      // Writing text settings and a shader onto the shared squarePaint is harmless for squares,
      // which reset the shader before each fill.
      Paint p = squarePaint;
      p.setShader((k % 2 == 0) ? whitePattern : blackPattern);
      p.setTextSize(cellSize * 0.4f);
      p.setTextSkewX(-0.4f);
      // Character codes give letters A to J from left to right for white and J to A for black.
      String text = String.valueOf((char) (AppState.getInstance().isWhite() ? (65 + k) : (74 - k)));
      Rect bounds = new Rect();
      p.getTextBounds(text, 0, text.length(), bounds);
      float textWidth = bounds.width();
      float textHeight = bounds.height();
      // Each letter sits against the right edge of its column near the bottom of the canvas.
      canvas.drawText(text, offsetX + (k + 1) * cellSize - textWidth * 1.2f, height - textHeight * 0.1f, p);

      if (AppState.getInstance().isWhite()) {
        // White gets 1 to 9 and then 10, black gets 10 and then 9 down to 1.
        text = k != 9 ? String.valueOf((char) (49 + k)) : "10";
      } else {
        text = k != 0 ? String.valueOf((char) (58 - k)) : "10";
      }
      p.getTextBounds(text, 0, text.length(), bounds);
      textWidth = bounds.width();
      textHeight = bounds.height();
      // k counts from the bottom row up, so for white 1 labels the bottom row and 10 the top.
      canvas.drawText(text, offsetX, offsetY + (10 - k - 1)*cellSize + textHeight * 1.1f, p);
    }
    
    // Pieces, crosses and routes are drawn under the same rotation as the squares.
    if (!AppState.getInstance().isWhite()) {
      canvas.save();
      canvas.rotate(180.0f, width / 2, height / 2);
    }
    
    /*
     * Draw the pieces
     */
    if (boardAdapter.getStart() != null && boardAdapter.getEnd() == null) {
      // Only while a start is chosen and no end yet; these hold the start's row and column, used
      // to pick the highlight paints.
      fieldFrom = boardAdapter.getStart().getRow();
      fieldTo = boardAdapter.getStart().getCol();
    }
    
    // Reads 10 rows of 9 columns from the field array.
    if (boardAdapter.getCurrentBoard() != null && boardAdapter.getCurrentBoard().getField() != null) {
      for (int y = 0; y < 10; y++) {
        for (int x = 0; x < 9; x++) {
          // Same mapping as toScreenPoint. Example: row 4, column 0 lands on square column 1, row
          // 0; with cellSize 80 and zero offsets its centre is (120, 40).
          float xdraw = offsetX + (5 + x - y) * cellSize + pieceOffset;
          float ydraw = offsetY + (y + x - 5 + 1) * cellSize + pieceOffset;
          // 1 and 3 are white pieces, 4 and 12 black ones; 3 and 12 get a badge
          byte fieldValue = boardAdapter.getCurrentBoard().getField()[y][x];
          // Ring pieces swap to the mark fill with a highlight ring when they sit on the selected
          // start.
          if (fieldValue == 1) {
            fillPaint = whiteFillPaint;
            if (y == fieldFrom && x == fieldTo) {
              ringPaint = whiteHighlightPaint;
              fillPaint = whiteMarkFillPaint;
            } else {
              ringPaint = whiteAltFillPaint;
            }
            drawRingPiece(canvas, xdraw, ydraw, pieceRadius, fillPaint, ringPaint);
          } else if (fieldValue == 3) {
            // Badged pieces swap to a highlight body, a mark ring and a mark badge when selected.
            ringPaint = whiteFillPaint;
            if (y == fieldFrom && x == fieldTo) {
              fillPaint = whiteHighlightPaint;
              ringPaint = whiteMarkFillPaint;
              badgePaint = whiteMarkStrokePaint;
            } else {
              fillPaint = whiteAltFillPaint;
              badgePaint = whiteStrokePaint;
            }
            drawBadgedPiece(canvas, xdraw, ydraw, pieceRadius, fillPaint, ringPaint, badgePaint);
          } else if (fieldValue == 4) {
            fillPaint = blackFillPaint;
            if (y == fieldFrom && x == fieldTo) {
              fillPaint = blackMarkFillPaint;
              ringPaint = blackHighlightPaint;
            } else {
              ringPaint = blackAltFillPaint;
            }
            drawRingPiece(canvas, xdraw, ydraw, pieceRadius, fillPaint, ringPaint);
          } else if (fieldValue == 12) {
            ringPaint = blackFillPaint;
            if (y == fieldFrom && x == fieldTo) {
              fillPaint = blackHighlightPaint;
              ringPaint = blackMarkFillPaint;
              badgePaint = blackMarkStrokePaint;
            } else {
              fillPaint = blackAltFillPaint;
              badgePaint = blackStrokePaint;
            }
            drawBadgedPiece(canvas, xdraw, ydraw, pieceRadius, fillPaint, ringPaint, badgePaint);
          }
        }
      }
    }

    // Mark captured pieces
    if (boardAdapter.getSelectedIndex() >= 0) {
      // getMoves() must contain the selected index.
      Iterator<Cell> it = boardAdapter.getMoves().get(boardAdapter.getSelectedIndex()).getRouteToTarget().iterator();
      // Every cell of the selected route is checked, including start and target.
      while(it.hasNext()) {
        Cell c = it.next();
        // Bit 0x20 flags a captured piece; the rest of the value is the piece code, example 36
        // gives code 4, a black piece with a light gray cross.
        if ((c.getType() & 0x20) == 32) {
          int type = c.getType() - 32; 
          // x holds the screen row index and y the screen column index, the same mapping as
          // toScreenPoint.
          float x = (float) (c.getCol() + c.getRow() - 5 + 1),
          y = (float) (5 - c.getRow() + c.getCol());
          float xdraw = offsetX + y * cellSize + pieceOffset;
          float ydraw = offsetY + x * cellSize + pieceOffset;
          // Dark gray stays for white pieces; the black branches switch it to light gray.
          Paint crossPaint = darkGrayPaint;
          if (type == 1) {
            drawRingPiece(canvas, xdraw, ydraw, pieceRadius, whiteFillPaint, whiteAltFillPaint);
          } else if (type == 3) {
            drawBadgedPiece(canvas, xdraw, ydraw, pieceRadius, whiteFillPaint, whiteAltFillPaint, whiteAltStrokePaint);
          } else if (type == 4) {
            drawRingPiece(canvas, xdraw, ydraw, pieceRadius, blackFillPaint, blackAltFillPaint);
            crossPaint = grayPaint;
          } else if (type == 12) {
            drawBadgedPiece(canvas, xdraw, ydraw, pieceRadius, blackFillPaint, blackAltFillPaint, blackAltStrokePaint);
            crossPaint = grayPaint;
          } else {
            // Codes other than 1, 3, 4 and 12 get neither piece nor cross.
            continue;
          }
          // Captured pieces are redrawn in their plain paints with a cross over them.
          drawCross(canvas, xdraw, ydraw, pieceRadius, crossPaint);
        }
      }
    }
    
    /*
     * Draw the candidate routes and their numbered click spots
     */
    if (boardAdapter.getSelectedIndex() < 0 
        && boardAdapter.getMoves() != null 
        && boardAdapter.getMoves().size() > 1) 
    {
      // Numbered routes are shown only when no route is selected and there is more than one
      // candidate. Setting awaitingRouteChoice makes the next tap a route choice. The layout
      // follows the same rules as drawRoutes, with points at pieceOffset.
      awaitingRouteChoice = true;
      
      // This block lays out getMoves() with the edge, lane, segment and click-spot steps of
      // drawRoutes, anchoring points at pieceOffset.
      List<RouteEntry> routeEntries = new ArrayList<RouteEntry>(boardAdapter.getMoves().size());
      
      // Edges collect route indexes from getMoves(), keyed so both travel directions share one
      // edge.
      Map<String,Edge> edges = new HashMap<String,Edge>();
      for(int i = 0; i < boardAdapter.getMoves().size(); i++) {
        List<Cell> r = boardAdapter.getMoves().get(i).getRouteToTarget();
        if (r != null && r.size() > 1) {
          for(int j = 1; j < r.size(); j++) {
            Cell cell1 = r.get(j-1);
            Cell cell2 = r.get(j);
            
            String key = edgeKey(cell1, cell2);
            Edge edge = edges.get(key);
            if (edge == null) {
              edge = new Edge();
              if (cell1.getRow() == cell2.getRow()) {
                edge.line = cell2.getRow();
                edge.horizontal = true;
                edge.from = cell1.getCol();
                edge.to = cell2.getCol();
              } else if (cell1.getCol() == cell2.getCol()) {
                edge.line = cell2.getCol();
                edge.horizontal = false;
                edge.from = cell1.getRow();
                edge.to = cell2.getRow();
              }
            }
            if (edge.offsets == null) {
              edge.offsets = new HashMap<Integer, Float>();
            }
            edge.offsets.put(new Integer(i), null);
            edges.put(key, edge);
          }
        }
      }
      
      Map<Integer, List<String>> lines = new HashMap<Integer, List<String>>();
      for (Iterator<String> it = edges.keySet().iterator(); it.hasNext();) {
        String key = it.next();
        Edge edge = edges.get(key);
        Integer lb = edge.horizontal ? edge.line : edge.line + 32;
        List<String> l = lines.get(lb);
        if (l == null) {
          l = new ArrayList<String>();
        }
        l.add(key);
        lines.put(lb, l);
      }
      
      // Lanes are assigned per row or column line exactly as in drawRoutes, scaled to 11 pixels
      // per lane.
      Iterator<Integer> lit = lines.keySet().iterator();
      while(lit.hasNext()) {
        Map<Integer,Float> lineOffsets = new HashMap<Integer, Float>();
        List<String> lineEdgeKeys = lines.get(lit.next());
        for(Iterator<String> edit = lineEdgeKeys.iterator(); edit.hasNext();) {
          Edge e = edges.get(edit.next());
          for(Iterator<Integer> it = e.offsets.keySet().iterator(); it.hasNext();) {
            Integer rix = it.next();
            Float off = lineOffsets.get(rix);
            if (off == null) {
              lineOffsets.put(rix, new Float(0));
            }
          }
        }
        if (lineOffsets.keySet().size() > 0) {
          int count = 0;
          for(Iterator<Integer> it = lineOffsets.keySet().iterator(); it.hasNext();) {
            Integer rix = it.next();
            Float off = lineOffsets.get(rix);
            if (off != null) {
              int soff = count % 2 == 1 ? count + 1 : -count;
              soff = soff / 2;
              count++;  
              lineOffsets.put(rix, new Float(soff * 11.0f / cellSize));
            }
          }
        }
        for(Iterator<String> edit = lineEdgeKeys.iterator(); edit.hasNext();) {
          Edge e = edges.get(edit.next());
          for(Iterator<Integer> it = e.offsets.keySet().iterator(); it.hasNext();) {
            Integer rix = it.next();
            e.offsets.put(rix, lineOffsets.get(rix));
          }
        }
      }
    
      // Line points use the same start, corner and end rules as drawRoutes.
      List<Segment> segments = new ArrayList<Segment>();
      int i;
      int segcount = 0;
      int cix = 0;
      for(i = 0; i < boardAdapter.getMoves().size(); i++) {
        List<Cell> r = boardAdapter.getMoves().get(i).getRouteToTarget();
        if (r != null && r.size() > 0) {
          RouteEntry re = new RouteEntry();
          re.index = i;
          re.length = r.size();
          routeEntries.add(re);
                
          Cell prev = r.get(0);
          Piece p, last;
          p = new Piece();
          last = new Piece();
          for(int j = 1; j < r.size(); j++) {
            segcount++;
            Cell cell = r.get(j);
            String key = edgeKey(prev, cell);
            Edge e = edges.get(key);
            Float loff = e.offsets.get(i);
                  
            if (j == 1) {
              float px = prev.getRow(), py = prev.getCol();
              if (e.horizontal) {
                px = prev.getRow() + loff.floatValue();
              } else {
                py = prev.getCol() + loff.floatValue();
              }
              p = toScreenPoint(px, py, pieceOffset);
              last = p;
            }
              
            float x,y;
            if (j < r.size() - 1) {
              Cell next = r.get(j + 1);
              String nextKey = edgeKey(cell, next);
              Edge ne = edges.get(nextKey);
              Float noff = ne.offsets.get(i);
              if (e.horizontal ^ ne.horizontal) {
                if (e.horizontal) {
                  x = cell.getRow() + loff.floatValue();
                  y = next.getCol() + noff.floatValue();
                } else {
                  x = next.getRow() + noff.floatValue();
                  y = cell.getCol() + loff.floatValue();
                }
              } else {
                x = cell.getRow();
                y = cell.getCol();
                if (!e.horizontal) {
                  y = y + loff.floatValue();
                } else {
                  x = x + loff.floatValue();
                }
              }
            } else {
              x = cell.getRow();
              y = cell.getCol();
              if (!e.horizontal) {
                y = y + loff.floatValue();
              } else {
                x = x + loff.floatValue();
              }
            }
            p = toScreenPoint(x, y, pieceOffset);
            // Odd global segment numbers get an arrowhead, drawn after all lines.
            if (segcount%2 == 1) {
              Segment s = new Segment();
              s.linePaint = routePaints[cix];
              s.arrowPaint = routeColorPaints[cix];
              s.start = new Piece(last);
              s.end = new Piece(p);
              segments.add(s);
            }
            canvas.drawLine(last.getCenterx(), last.getCentery(), 
                            p.getCenterx(), p.getCentery(), 
                            routePaints[cix]);
            last = p;
            prev = cell;
          }
          cix++;
          if (cix > 9) {
            cix = 0;
          }
        }
      }
      
      float arrowsize = cellSize * 0.5f;
      for(i = 0; i < segments.size(); i++) {
        Segment s = segments.get(i);
        drawArrow(s.arrowPaint, canvas, s.start.getCenterx(), s.start.getCentery(), 
            s.end.getCenterx(), s.end.getCentery(), arrowsize);
      }
      
      // Place the click spots of the longest routes first.
      Collections.sort(routeEntries,new Comparator() {
        public int compareEntries(RouteEntry o1, RouteEntry o2) {
          return o2.length - o1.length;
        }

        @Override
        public int compare(Object arg0, Object arg1) {
          return compareEntries((RouteEntry) arg0, (RouteEntry) arg1);
        }
      });
      
      // The click spots for getMoves() replace any from an earlier draw.
      boardAdapter.setClickSpots(new HashMap<Integer, Piece>());
      ArrayList<Cell> usedCells = new ArrayList<Cell>();
      for(int pos = 0; pos < routeEntries.size(); pos++) {
        RouteEntry re = routeEntries.get(pos);
        int ls = re.index;
        int colorIndex = ls;
        if (colorIndex > 9) {
          colorIndex = 0;
        } 
        List<Cell> r = boardAdapter.getMoves().get(ls).getRouteToTarget();
        if (r != null && r.size() > 0) {
          Paint p = routePaints[colorIndex];
          // The first route in sorted order takes step 1; later ones skip cells already used.
          Piece clickSpot = locateRouteStep(r, nextStepIndex(r, usedCells), pieceOffset, edges, ls);
          canvas.drawCircle(clickSpot.getCenterx(), clickSpot.getCentery(), cellSize * 0.3f, p);

          labelPaint.setTextSize(cellSize * 0.3f);
          String text = String.valueOf(colorIndex + 1);
          
          Rect bounds = new Rect();
          labelPaint.getTextBounds(text, 0, text.length(), bounds);
          float textWidth = bounds.width();
          float textHeight = bounds.height();
          
          if (!AppState.getInstance().isWhite()) {
            canvas.save();
            canvas.rotate(180.0f, clickSpot.getCenterx(), clickSpot.getCentery() + textHeight/2);
            canvas.drawText(String.valueOf(colorIndex + 1), clickSpot.getCenterx(), 
                clickSpot.getCentery() + textHeight * 1.5f, labelPaint);
            canvas.restore();
          } else {
            canvas.drawText(String.valueOf(colorIndex + 1), 
                clickSpot.getCenterx(), clickSpot.getCentery() + textHeight / 2, labelPaint);            
          }

          // onTouchEvent reads this key back as the selected route index.
          boardAdapter.getClickSpots().put(new Integer(ls), clickSpot);
        }
      }
    }
    
    /*
     * Draw the highlighted routes
     */
    if (boardAdapter.getForcedMoves() != null && boardAdapter.getForcedMoves().size() > 0) {
      // Forced moves replace the adapter's moves, so a later route tap indexes into them;
      // drawRoutes also replaces the click spots and sets awaitingRouteChoice, even for a single
      // route.
      boardAdapter.setMoves(boardAdapter.getForcedMoves());
      drawRoutes(boardAdapter.getForcedMoves(), canvas, pieceOffset);
    }

    // Matches the save made before the pieces were drawn.
    if (!AppState.getInstance().isWhite()) {
      canvas.restore();
    }
  }

  /**
   * Forces a square measured size, recorded in squareSize for mirroring taps.
   */
  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    int height = getMeasuredHeight();
    int width = getMeasuredWidth();
    // Example: 1080 by 1920 gives 1080.
    int squareDim = Math.min(width, height);
    // If one side measured 0, the other side is used instead of a zero square.
    if (squareDim == 0) {
      squareDim = Math.max(width, height);
    }
    // Caps the side at one billion pixels.
    if (squareDim >= 1000000000) {
      squareDim = 1000000000;
    }

    Log.d("CheckView onMeasure", "h " + height + "w " + width + "squareDim " + squareDim);
    
    this.squareSize = squareDim;

    setMeasuredDimension(squareDim, squareDim);
  }

  /**
   * Allocates the background bitmap for the new size and recomputes the tap radius.
   */
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Any previous bitmap that is not already recycled is released before the new one replaces it.
    if (boardBitmap == null || boardBitmap.isRecycled()) {
    } else {
      boardBitmap.recycle();
    }
    // ARGB_8888 uses four bytes per pixel, so 1080 by 1080 takes about 4.7 MB.
    boardBitmap = Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_8888);
    
    float r = 0f;
    if (h > w) {
      r = w;
    } else {
      r = h;
    }
    // 0.3 of a cell of the shorter side; example: w 1080 and h 1920 give 32.4 pixels.
    touchRadius = 0.3f * r / 10;
  }
  
  /**
   * Taps are consumed without effect when it is not the player's turn or the adapter is busy; only
   * ACTION_DOWN does work.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    float x = event.getX();
    float y = event.getY();
    // The canvas was turned 180 degrees about its centre, so mirroring about squareSize maps a tap
    // back to board coordinates; this matches because onMeasure makes the view square.
    if (!AppState.getInstance().isWhite()) {
      x = squareSize - x;
      y = squareSize - y;
    }
    if (!boardAdapter.isOwnTurn() || boardAdapter.isBusy()) {
      return true;
    }
    switch (event.getAction()) {
    case MotionEvent.ACTION_DOWN: {
      if (!awaitingRouteChoice) {
        // Truncating division gives the square under the tap; example: x 250, offsetX 0 and
        // cellSize 80 give column 3.
        int cellCol = (int) ((x - offsetX) / cellSize);
        int cellRow = (int) ((y - offsetY) / cellSize);
        // A rejected start or end keeps selectState, so the user can tap another cell.
        if (selectState < 1) {
          if (boardAdapter.selectStart(cellCol, cellRow)) {
            selectState++;
          }
        } else {
          // An accepted end returns to start selection.
          if (boardAdapter.selectEnd(cellCol, cellRow)) {
            selectState = 0;
          }
        }
      } else {
        boolean routeTouch = false;
        // The first spot within touchRadius in map iteration order wins.
        Iterator<Integer> iter = boardAdapter.getClickSpots().keySet().iterator();
        while(iter.hasNext()) {
          Integer route = iter.next();
          Piece p = boardAdapter.getClickSpots().get(route);
          // The hit test is a square of side twice touchRadius around the spot, not a circle.
          if (Math.abs(x - p.getCenterx()) < touchRadius 
              && Math.abs(y - p.getCentery()) < touchRadius) 
          {
              routeTouch = true;
              awaitingRouteChoice = false;
              boardAdapter.setSelectedIndex(route.intValue());
              break;
          }
        }
        // Forced moves are cleared on any route-mode tap, hit or miss.
        boardAdapter.setForcedMoves(null);
        if (routeTouch) {
          // An index past the end of the moves is logged and clamped to the last route, so the
          // lookups below stay in range.
          if (boardAdapter.getSelectedIndex() >= boardAdapter.getMoves().size()) {
            Log.d("CheckView", "ERROR Wrong route selected !!! route = " + boardAdapter.getSelectedIndex() 
                + " # routes is " + boardAdapter.getMoves().size());
            boardAdapter.setSelectedIndex(boardAdapter.getMoves().size() - 1);
          }
          
          // The board must be replaced before checkTurn2Super runs on it, and before
          // notifyValidMove hands getCurrentBoard() to the listener.
          boardAdapter.setCurrentBoard(boardAdapter.getMoves().get(boardAdapter.getSelectedIndex()).getInField());
          boardAdapter.getCurrentBoard().checkTurn2Super(boardAdapter.getMoves().get(boardAdapter.getSelectedIndex()).getRouteToTarget());
          // Clears the adapter's multiple flag before the listener is told.
          boardAdapter.setMultiple(false);
          notifyValidMove();
        } else {
          // A tap on no spot cancels the choice: moves are dropped, field selection restarts and
          // the board is redrawn.
          awaitingRouteChoice = false;
          selectState = 0;
          boardAdapter.setMoves(null);
          invalidate();
        }
      }
      break;
    }
    // Moves and lifts are consumed so the view keeps receiving the gesture.
    case MotionEvent.ACTION_MOVE:
    case MotionEvent.ACTION_UP: {
      // nothing to do
      break;
    }
    // Other actions return false and are left to the caller.
    default:
      return false;
    }
    return true;
  }

  /**
   * Must run before the first layout draw or touch, since both dereference the adapter.
   */
  public void setBoardAdapter(MoveEngine boardAdapter) {
    this.boardAdapter = boardAdapter;
  }

  /**
   * The listener may be null; notifyValidMove then does nothing.
   */
  public void setOnValidMoveListener(OnValidMoveListener validMoveListener) {
    this.validMoveListener = validMoveListener;
  }

  
}
