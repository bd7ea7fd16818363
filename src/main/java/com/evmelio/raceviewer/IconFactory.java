/*
 * Builds Android bitmaps for map drawing: small fixed-size mark icons in one of four polygon
 * shapes, team icons picked by an icon type string with an optional text label, and wind arrows
 * coloured by speed band. Every method is static. Team icons and wind arrows size themselves
 * through scaleForScreen, which reads the density from ybRaceSession.getSession() and the screen
 * size from AtlasApplication.getScreenConfig(), so both must be available before those methods
 * run. A team icon's path is built in an unscaled space, scaled, moved to the origin with a
 * margin, then filled, outlined and optionally labelled in a colour chosen by contrastColour.
 * interpolate turns a wind value into a colour by finding its band in WIND_BOUNDS and reading the
 * matching entry of WIND_COLOURS.
 */
package com.evmelio.raceviewer;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.evmelio.model.Team;
import com.evmelio.model.ybPolygonType;
import com.evmelio.model.ybRaceSession;

//**********************************************************************************************************************
//Generates course graphics using Android path operations.
//This file also generates mark labels and team boat icons.
public abstract class IconFactory {

    //WIND_BOUNDS  outlines the ranges for different wind speeds
    //WIND_COLOURS is the corresponding rgba colour values

    public static Float WIND_BOUNDS[] = { 0.0f,1.0f,1.0f,3.0f,4.0f,6.0f,    7.0f,10.0f,  11.0f,16.0f,  17.0f,21.0f,  22.0f,27.0f,    28.0f,33.0f,
                                           34.0f,40.0f,    41.0f,47.0f,  48.0f,55.0f,  56.0f,63.0f,  64.0f,100.0f };


    /**
     * WIND_BOUNDS holds thirteen inclusive low and high pairs, flattened so band n sits at indices
     * 2n and 2n+1. WIND_COLOURS holds four floats per band (red, green, blue, alpha, each 0 to 1),
     * so band n starts at index 4n. interpolate relies on both arrays keeping this one-to-one
     * order, so adding a band means adding two bounds and four colour values at the same position.
     * Neighbouring bands touch or leave gaps only between whole numbers, which is enough because
     * the value tested against them is rounded first.
     */
    public static Float WIND_COLOURS[] = {   1.0f,1.0f,1.0f,1.0f,   0.8392157f,0.99607843f,0.99607843f,1.0f,   0.69411767f,0.9882353f,0.8117647f,1.0f,    0.69411767f,0.9843137f,0.6392157f,1.0f,
                                              0.69411767f,0.9843137f,0.48235294f,1.0f,   0.69411767f,0.9843137f,0.30980393f,1.0f,   0.84313726f,0.9882353f,0.31764707f,1.0f,
                                               1.0f,0.99215686f,0.32941177f,1.0f,   0.972549f,0.8039216f,0.27450982f,1.0f,   0.9490196f,0.6156863f,0.21960784f,1.0f,   0.93333334f,0.43529412f,0.1764706f,1.0f,
                                               0.92156863f,0.2784314f,0.14901961f,1.0f,    0.92156863f,0.19607843f,0.13725491f,1.0f
    };



    /**
     * Draws a mark icon of a fixed 18 by 18 pixels, not scaled for screen density. It fills the
     * chosen shape with fillColour and then strokes the same geometry in black, so the outline
     * sits on top of the fill. A type matching none of the four branches, including null, returns
     * a fully transparent bitmap.
     */
    public static Bitmap defaultIconWithColourAndPolygonType(int fillColour, ybPolygonType type) {

        int width = 18;
        int height = 18;

        // ARGB_8888 keeps an alpha channel, so pixels outside the shape stay transparent when the
        // icon is placed on the map.
        Bitmap generatedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        //Create Canvas to draw with
        Canvas canvas = new Canvas(generatedBitmap);

        //Create paint to draw the shapes with
        Paint paint_filled = new Paint();
        paint_filled.setAntiAlias(true);
        paint_filled.setColor(fillColour);
        paint_filled.setStyle(Paint.Style.FILL);
        paint_filled.setFilterBitmap(true);

        // No stroke width is set on this paint, so Android draws the outline as a one-pixel
        // hairline.
        Paint paint_outline= new Paint();
        paint_outline.setAntiAlias(true);
        paint_outline.setColor(Color.BLACK);
        paint_outline.setStyle(Paint.Style.STROKE);
        paint_outline.setFilterBitmap(true);

        if (type == ybPolygonType.PT_CIRCLE) {

            // A radius of 7 about the centre (9, 9) leaves a 2 pixel border inside the 18 pixel
            // bitmap.
            canvas.drawCircle((float)width/2, (float)height/2, 7, paint_filled);
            canvas.drawCircle((float)width/2, (float)height/2, 7, paint_outline);

        } else if (type == ybPolygonType.PT_SQUARE) {

            // The square spans 0 to 14 on both axes and is anchored at the top left rather than
            // centred, so the right and bottom 4 pixels stay empty.
            canvas.drawRect(new RectF(0, 0, width - 4, height - 4), paint_filled);
            canvas.drawRect(new RectF(0, 0, width - 4, height - 4), paint_outline);



        } else if (type == ybPolygonType.PT_CROSS) {

            //Create a x shaped path

            Path path = new Path();

            // The cross is traced as one closed outline of twelve points inside a 10 by 8 box at
            // the top left. The notches at (5, 2) and (5, 6) form the crossing, and the shape is
            // not centred in the bitmap.
            path.moveTo(3, 4);
            path.lineTo(0,0);
            path.lineTo(3, 0);
            path.lineTo(5,2);
            path.lineTo(7,0);
            path.lineTo(10,0);
            path.lineTo(7,4);
            path.lineTo(10,8);
            path.lineTo(7,8);
            path.lineTo(5,6);
            path.lineTo(3,8);
            path.lineTo(0,8);
            path.lineTo(3,4);

            path.close();



            canvas.drawPath(path, paint_filled);
            canvas.drawPath(path, paint_outline);



        } else if (type == ybPolygonType.PT_TRIANGLE) {


            //Create a triangle shaped path

            Path path = new Path();

            // The apex at x 7 sits midway over a base running from x 0 to 14 at y 14, giving a
            // triangle 14 wide and 14 tall.
            path.moveTo(7,0);
            path.lineTo(14,height -4);
            path.lineTo(0,height - 4);

            path.close();

            canvas.drawPath(path, paint_filled);
            canvas.drawPath(path, paint_outline);


        }

        return generatedBitmap;
    }

    //--------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------
    //Generates a mark label


    public static Bitmap iconForTeamWithLabel(Team team, Boolean showLabel){

            // team.colour is expected as hex digits without a leading '#', for example ff8800.
            // Color.parseColor throws IllegalArgumentException if the joined string is not a
            // colour it accepts, and nothing here catches it.
            String colour = team.colour;
            int val = Color.parseColor("#" + colour);

            return iconForTeamWithLabelAndColour(team, showLabel, val);

    }


    //--------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------
    public static Bitmap iconForTeamWithLabelAndColour(Team team, Boolean showLabel, int fillColour){

        //This is all used for calculating text width
        String markerText = team.markerText;

        // Icon geometry and label text share this factor. With a density of 2 on a normal size
        // screen, scaleForScreen gives 2.2, so scale is 1.32 and the text size below becomes about
        // 23.8 pixels.
        float scale = 0.6F * scaleForScreen();

        Paint pt = new Paint();
        pt.setAntiAlias(true);
        // The passed fillColour, not team.colour, decides between black and white text, so a
        // caller's override colour also sets the label contrast.
        pt.setColor(contrastColour(fillColour)); //Get high contrast color
        pt.setDither(true);
        pt.setFilterBitmap(true);
        pt.setTextSize(18 * scale);
        pt.setTextAlign(Paint.Align.CENTER);

        // Dividing by the session density turns the measured pixel width back into unscaled units,
        // and the cast truncates. Only the GENERIC_L and LAP_GENERIC_L branch reads it, to widen
        // its bubble.
        int textWidth = (int) ((pt.measureText(markerText)) / ybRaceSession.getSession().screenDensity) ;


        Path path = new Path();

        // Shapes are drawn in an unscaled space mostly within 0 to 64 and then scaled as a whole
        // below. Each branch tests team.iconType with equals, so a null iconType throws a
        // NullPointerException. A value matching no branch leaves the path empty and yields an 8
        // by 8 bitmap holding at most the label.
        if (team.iconType.equals("MONO_S")){
            path.moveTo(37,47);
            path.cubicTo(37,47,35,48,31,48);
            path.cubicTo(28,48,26,47,26,47);
            path.cubicTo(27,22,31,15,31,15);
            path.cubicTo(32,15,37,22,37,47);
            path.close();
        }

        if (team.iconType.equals("MONO_M")){
            path.moveTo(38,51);
            path.cubicTo(38,51,36,53,31,53);
            path.cubicTo(27,53,25,51,25,51);
            path.cubicTo(25,19,31,10,31,10);
            path.cubicTo(32,10,38,19,38,51);
            path.close();
        }

        if (team.iconType.equals("MONO_L")){
            path.moveTo(40,56);
            path.cubicTo(40,56,37,58,31,58);
            path.cubicTo(25,58,23,56,23,56);
            path.cubicTo(23,16,31,5,31,5);
            path.cubicTo(32,5,40,16,40,56);
            path.close();
        }

        // Each catamaran outline traces both hulls as a single closed contour, with straight
        // segments where the two hulls are joined.
        if (team.iconType.equals("CAT_S")){
            path.moveTo(22,49);
            path.lineTo(27,49);
            path.lineTo(27,46);
            path.lineTo(37,46);
            path.lineTo(37,49);
            path.lineTo(41,49);
            path.cubicTo(44,35,42,20,39,14);
            path.cubicTo(39,13,36,19,36,29);
            path.lineTo(26,29);
            path.cubicTo(26,19,24,13,24,14);
            path.cubicTo(20,20,19,35,22,49);
            path.close();
        }

        if (team.iconType.equals("CAT_M")){
            path.moveTo(16,53);
            path.lineTo(22,53);
            path.lineTo(22,50);
            path.lineTo(35,50);
            path.lineTo(35,53);
            path.lineTo(41,53);
            path.cubicTo(45,36,42,17,38,9);
            path.cubicTo(38,8,35,17,35,28);
            path.lineTo(22,28);
            path.cubicTo(22,17,19,8,18,10);
            path.cubicTo(15,17,12,36,16,53);
            path.close();
        }

        if (team.iconType.equals("CAT_L")){
            path.moveTo(16,58);
            path.lineTo(24,58);
            path.lineTo(24,53);
            path.lineTo(39,53);
            path.lineTo(39,58);
            path.lineTo(47,58);
            path.cubicTo(51,37,48,15,44,6);
            path.cubicTo(43,3,39,13,39,28);
            path.lineTo(24,28);
            path.cubicTo(24,13,21,3,20,5);
            path.cubicTo(15,15,12,37,16,58);
            path.close();
        }

        // The trimaran outlines add two more closed subpaths after the main contour. Because each
        // subpath is closed on its own, the outline stroke below also draws their edges inside the
        // main shape.
        if (team.iconType.equals("TRI_S")){
            path.moveTo(41,14);
            path.cubicTo(40,14,39,19,38,27);
            path.lineTo(34,29);
            path.cubicTo(34,23,32,15,32,15);
            path.cubicTo(31,15,30,23,29,29);
            path.lineTo(25,27);
            path.cubicTo(25,19,23,14,22,14);
            path.cubicTo(21,14,18,29,20,48);
            path.cubicTo(20,48,20,49,23,49);
            path.lineTo(25,44);
            path.lineTo(29,44);
            path.cubicTo(29,47,30,49,32,49);
            path.cubicTo(33,49,34,47,34,44);
            path.lineTo(38,44);
            path.lineTo(40,49);
            path.cubicTo(43,49,43,48,43,48);
            path.cubicTo(45,29,42,14,41,14);
            path.close();

            path.moveTo(29,41);
            path.lineTo(23,40);
            path.cubicTo(23,37,23,34,23,31);
            path.lineTo(29,33);
            path.lineTo(29,41);
            path.close();

            path.moveTo(34,41);
            path.cubicTo(34,41,34,36,34,33);
            path.lineTo(40,31);
            path.lineTo(40,40);
            path.lineTo(34,41);
            path.close();
        }

        if (team.iconType.equals("TRI_M")){
            path.moveTo(44,10);
            path.cubicTo(43,10,43,17,43,27);
            path.lineTo(34,28);
            path.cubicTo(33,22,32,11,31,11);
            path.cubicTo(30,11,30,22,29,28);
            path.lineTo(20,27);
            path.cubicTo(20,17,19,10,18,10);
            path.cubicTo(17,10,14,28,17,52);
            path.cubicTo(17,52,17,53,21,53);
            path.lineTo(21,46);
            path.lineTo(29,47);
            path.cubicTo(29,51,29,54,31,54);
            path.cubicTo(34,54,34,51,35,47);
            path.lineTo(43,46);
            path.lineTo(43,53);
            path.cubicTo(46,53,47,52,47,52);
            path.cubicTo(49,28,46,9,44,10);
            path.close();

            path.moveTo(29,43);
            path.lineTo(21,43);
            path.cubicTo(21,39,21,35,21,31);
            path.lineTo(29,32);
            path.lineTo(29,43);
            path.close();

            path.moveTo(35,43);
            path.cubicTo(35,43,35,36,35,32);
            path.lineTo(43,31);
            path.lineTo(43,42);
            path.lineTo(35,43);
            path.close();
        }

        if (team.iconType.equals("TRI_L")){
            path.moveTo(47,5);
            path.cubicTo(45,5,45,14,45,26);
            path.lineTo(35,28);
            path.cubicTo(33,20,33,7,32,7);
            path.cubicTo(31,7,30,20,29,28);
            path.lineTo(18,26);
            path.cubicTo(18,14,18,5,17,5);
            path.cubicTo(15,5,10,28,14,56);
            path.cubicTo(14,56,13,58,18,58);
            path.lineTo(18,49);
            path.lineTo(29,50);
            path.cubicTo(29,55,29,58,32,58);
            path.cubicTo(35,58,34,55,35,50);
            path.lineTo(45,49);
            path.lineTo(45,58);
            path.cubicTo(49,58,50,56,50,56);
            path.cubicTo(52,28,48,5,47,5);
            path.close();

            path.moveTo(29,45);
            path.lineTo(18,44);
            path.cubicTo(18,39,18,35,18,30);
            path.lineTo(29,32);
            path.lineTo(29,45);
            path.close();

            path.moveTo(35,45);
            path.cubicTo(35,45,35,36,35,32);
            path.lineTo(45,30);
            path.lineTo(45,44);
            path.lineTo(35,45);
            path.close();
        }

        // The GENERIC and LAP_GENERIC names share one shape per size: a rounded body tapering to a
        // point at y 64.
        if (team.iconType.equals("GENERIC_S") || team.iconType.equals("LAP_GENERIC_S")) {
            path.moveTo(32,27);
            path.cubicTo(38,27,43,33,43,39);
            path.cubicTo(43,48,36,52,32,64);
            path.cubicTo(27,52,20,47,20,39);
            path.cubicTo(20,33,25,27,32,27);
            path.close();
        }

        if (team.iconType.equals("GENERIC_M") || team.iconType.equals("LAP_GENERIC_M")){
            path.moveTo(32,19);
            path.cubicTo(39,19,46,25,46,33);
            path.cubicTo(46,44,37,49,32,64);
            path.cubicTo(26,49,17,43,17,33);
            path.cubicTo(17,25,24,19,32,19);
            path.close();
        }

        // The bubble widens with the label. The first 20 units of text width fit the base shape,
        // and Math.max stops a short label from shrinking it. The right edge sits at textWidth +
        // 60, rhs (textWidth + 54) is where the rounded corners start, and the tail point hangs at
        // y 58 under textAreaCenter. For example, a label 100 pixels wide at density 2 gives
        // textWidth 50, then 30, so textAreaCenter is 47, rhs is 84 and the right edge is 90. An
        // empty label gives 32, 54 and 60.
        if (team.iconType.equals("GENERIC_L") || team.iconType.equals("LAP_GENERIC_L")){

            //Speech bubble path sized to fit the text

            textWidth = textWidth - 20;

            textWidth = Math.max(0,textWidth);

            // Integer division truncates, so an odd 64 + textWidth puts the tail half a unit left
            // of the exact middle.
            int textAreaCenter = (64 + textWidth)/2;
            float rhs = 15 + textWidth + 15 + 24;

            path.moveTo(rhs,6);
            path.lineTo(10,6);
            path.cubicTo(6,6,2,10,2,12);
            path.lineTo(2,40);
            path.cubicTo(2,44,6,48,10,48);
            path.lineTo(textAreaCenter - 10, 48);
            path.lineTo(textAreaCenter, 58);
            path.lineTo(textAreaCenter + 10, 48);
            path.lineTo(rhs,48);
            path.cubicTo(textWidth + 58,48,textWidth + 60,44,textWidth + 60,40);
            path.lineTo(textWidth + 60,12);
            path.cubicTo(textWidth + 60,10,textWidth + 58,6,rhs,6);
            path.close();

        }

        // Each aircraft outline has its nose at the top, wings across the upper part and a tail
        // plane near the bottom, all traced as one closed contour.
        if (team.iconType.equals("PLANE_S")){
            path.moveTo(30,21);
            path.lineTo(31,21);
            path.lineTo(31,20);
            path.lineTo(32,21);
            path.lineTo(33,21);

            path.lineTo(33,25);
            path.lineTo(40,25);
            path.lineTo(47,26);
            path.cubicTo(48,27,48,29,47,29);
            path.lineTo(40,30);
            path.lineTo(33,30);
            path.lineTo(33,39);
            path.lineTo(36,40);
            path.cubicTo(37,40,37,42,36,42);
            path.lineTo(32,43);
            path.lineTo(31,43);
            path.lineTo(27,42);
            path.cubicTo(26,42,26,40,27,40);
            path.lineTo(30,39);
            path.lineTo(29,30);
            path.lineTo(23,30);
            path.lineTo(16,29);
            path.cubicTo(15,29,15,26,16,26);
            path.lineTo(23,25);
            path.lineTo(29,25);
            path.lineTo(30,21);
            path.close();

        }

        if (team.iconType.equals("PLANE_M")){
            path.moveTo(30,18);
            path.lineTo(31,17);
            path.lineTo(31,16);
            path.lineTo(32,17);
            path.lineTo(33,18);

            path.lineTo(34,23);
            path.lineTo(42,23);
            path.lineTo(52,24);
            path.cubicTo(53,25,53,28,52,29);
            path.lineTo(42,30);
            path.lineTo(34,30);
            path.lineTo(33,41);
            path.lineTo(38,42);
            path.cubicTo(38,43,38,45,38,46);
            path.lineTo(32,47);
            path.lineTo(31,47);
            path.lineTo(25,46);
            path.cubicTo(25,45,25,43,25,42);
            path.lineTo(30,42);
            path.lineTo(29,30);
            path.lineTo(21,30);
            path.lineTo(11,29);
            path.cubicTo(10,28,10,25,11,24);
            path.lineTo(21,23);
            path.lineTo(29,23);
            path.lineTo(30,18);
            path.close();

        }

        if (team.iconType.equals("PLANE_L")){
            path.moveTo(29,13);
            path.lineTo(30,12);
            path.lineTo(31,11);
            path.lineTo(33,12);
            path.lineTo(34,13);

            path.lineTo(35,20);
            path.lineTo(46,20);
            path.lineTo(59,21);
            path.cubicTo(60,23,60,26,59,28);
            path.lineTo(46,29);
            path.lineTo(35,29);
            path.lineTo(33,45);
            path.lineTo(40,46);
            path.cubicTo(40,47,41,50,40,51);
            path.lineTo(33,52);
            path.lineTo(30,52);
            path.lineTo(23,51);
            path.cubicTo(22,50,22,47,23,46);
            path.lineTo(30,45);
            path.lineTo(28,29);
            path.lineTo(17,29);
            path.lineTo(4,28);
            path.cubicTo(3,27,3,22,4,21);
            path.lineTo(17,20);
            path.lineTo(28,20);
            path.lineTo(29,13);
            path.close();

        }

        // The second subpath returns to (32, 24) between each arm, so the rotor blades radiate
        // from that hub point.
        if (team.iconType.equals("HELICOPTER")){
            path.moveTo(30,9);
            path.cubicTo(28,10,25,14,25,16);
            path.cubicTo(23,20,23,27,25,31);
            path.cubicTo(26,32,28,33,30,35);
            path.lineTo(30,52);
            path.lineTo(21,57);
            path.lineTo(21,61);
            path.lineTo(30,58);
            path.lineTo(33,58);
            path.lineTo(42,61);
            path.lineTo(42,57);
            path.lineTo(34,52);
            path.lineTo(34,35);
            path.cubicTo(36,33,38,32,39,31);
            path.cubicTo(41,27,40,20,39,16);
            path.cubicTo(38,14,35,10,33,9);
            path.cubicTo(33,9,31,9,30,9);
            path.close();

            path.moveTo(50,35);
            path.lineTo(46,37);
            path.lineTo(32,24);
            path.lineTo(13,29);
            path.lineTo(13,34);
            path.lineTo(32,24);
            path.lineTo(32,2);
            path.lineTo(36,3);
            path.lineTo(32,24);
            path.lineTo(50,35);
            path.close();
        }



        // SUPPORT and COMMITTEE share the same hull and the rectangle added with addRect. They
        // differ only in the third subpath: a plus shape for SUPPORT and a downward-pointing
        // triangle for COMMITTEE.
        if (team.iconType.equals("SUPPORT")){

            path.moveTo(23,54);
            path.cubicTo(23,54,19,41,20,35);
            path.cubicTo(20,22,29,9,31,9);
            path.cubicTo(35,9,43,23,43,35);
            path.cubicTo(44,40,40,54,40,54);
            path.lineTo(23,54);
            path.close();

            path.addRect(25,26,37,33, Path.Direction.CW);

            path.moveTo(33,37);
            path.lineTo(33,37);
            path.lineTo(33,41);
            path.lineTo(37,41);
            path.lineTo(37,45);
            path.lineTo(33,45);
            path.lineTo(33,49);
            path.lineTo(29,49);
            path.lineTo(29,45);
            path.lineTo(25,45);
            path.lineTo(25,41);
            path.lineTo(29,41);
            path.lineTo(29,37);
            path.lineTo(33,37);
            path.close();

        }


        if (team.iconType.equals("COMMITTEE")){

            path.moveTo(23,54);
            path.cubicTo(23,54,19,41,20,35);
            path.cubicTo(20,22,29,9,31,9);
            path.cubicTo(35,9,43,23,43,35);
            path.cubicTo(44,40,40,54,40,54);
            path.lineTo(23,54);
            path.close();

            path.addRect(25,26,37,33, Path.Direction.CW);

            path.moveTo(26,38);
            path.lineTo(38, 38);
            path.lineTo(32, 50);
            path.lineTo(26,38);
            path.close();

        }


        // setScale without a pivot scales about the origin, so the path also drifts away from (0,
        // 0); the offset below removes that shift.
        Matrix icon_matrix = new Matrix();
        float shape_scale = scale;

        icon_matrix.setScale(shape_scale,shape_scale);

        path.transform(icon_matrix);

        //Get the associated bounds from the scaled path
        RectF bounds = new RectF();
        // The offset by -left + 4 and the bitmap size of width + 8 both come from these scaled
        // bounds. As a result, the icon's position inside the unscaled space does not matter, only
        // its extent. Every side gets a 4 pixel margin, and Math.round can add or lose under a
        // pixel on the right and bottom.
        path.computeBounds(bounds, true);

        //Move the icon to the origin with a 4 pixel margin
        path.offset(-bounds.left + 4, -bounds.top + 4);

        //Create a buffer to hold pixels
        Bitmap generatedBitmap = Bitmap.createBitmap(Math.round(bounds.width()) + 8, Math.round(bounds.height()) + 8, Bitmap.Config.ARGB_8888);

        //Create Canvas to draw with
        Canvas canvas = new Canvas(generatedBitmap);

        //Create paint to draw the shapes with
        Paint paint_filled = new Paint();
        // One Paint is reused: it fills first, then switches to a 2 pixel black stroke, so the
        // outline covers the fill edge. The 4 pixel margin holds the half of the stroke that lies
        // outside the shape.
        paint_filled.setAntiAlias(true);
        paint_filled.setDither(true);
        paint_filled.setFilterBitmap(true);
        paint_filled.setColor(fillColour);
        paint_filled.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint_filled);

        //Draw outline
        paint_filled.setColor(Color.BLACK);
        paint_filled.setStyle(Paint.Style.STROKE);

        paint_filled.setStrokeWidth(2);
        canvas.drawPath(path, paint_filled);

        //Center the label on the icon
        if (showLabel){
            // With centred alignment, x is the label's horizontal centre, one pixel right of the
            // shape's centre at 4 + width / 2. y is the text baseline, so the text sits a little
            // below the vertical middle. A null showLabel throws on unboxing.
            canvas.drawText( markerText + "" , (float) 5 + (bounds.width() ) / 2.0F , ((bounds.height() ) / 2.0F ) + 5, pt);
        }


        return generatedBitmap;

    }


    /**
     * Builds a small triangle, 8 by 16 units before scaling, with its point toward the top of the
     * bitmap. It is filled with the colour of the wind value's band from interpolate and has no
     * outline.
     */
    public  static Bitmap arrowForWind(float wind){
        // The arrow uses half the screen scale. At density 2 on a normal screen this is 1.1, so
        // the arrow becomes about 8.8 by 17.6 pixels.
        float shape_scale = scaleForScreen() / 2.0F;

        Path arrow = new Path();
        arrow.moveTo(8,0);
        arrow.lineTo(12,16);
        arrow.lineTo(4,16);
        arrow.close();

        Matrix matrix = new Matrix();

        //Resize Icon
        RectF bounds = new RectF();
        arrow.computeBounds(bounds, true);

        //Scale and position
        matrix.setScale(shape_scale,shape_scale,bounds.centerX(), bounds.centerY());
        // Scaling about the bounds centre keeps the shape around (8, 8) instead of growing it from
        // the origin.
        arrow.transform(matrix);

        RectF scaledBounds = new RectF();
        // The bitmap size casts these bounds to int, which truncates. In the example above the
        // bitmap is 18 by 27 pixels, leaving right and bottom margins of about 4.2 and 4.4 pixels.
        arrow.computeBounds(scaledBounds, true);
        // Scaling about the centre moves the top left away from the origin; the arrow goes back
        // inside the bitmap's 5 pixel margin.
        arrow.offset(-scaledBounds.left + 5, -scaledBounds.top + 5);

        //Create a buffer to hold pixels
        Bitmap generatedBitmap = Bitmap.createBitmap((int)scaledBounds.width() + 10, (int)scaledBounds.height()+ 10, Bitmap.Config.ARGB_8888);

        //Create Canvas to draw with
        Canvas canvas = new Canvas(generatedBitmap);

        //Create paint to draw the shapes with
        Paint paint_filled = new Paint();
        paint_filled.setAntiAlias(true);
        paint_filled.setStyle(Paint.Style.FILL);
        // A wind value with no matching band comes back as Color.GRAY rather than failing.
        paint_filled.setColor(interpolate(wind));


        canvas.drawPath(arrow, paint_filled);

        return generatedBitmap;
    }

    /**
     * Bands are tested in order and the first one containing the value wins, so a shared bound
     * such as 1 belongs to the lower band (0 to 1). Scaled values below 0 or above 100 fall
     * through to Color.GRAY, and a null wind throws a NullPointerException on unboxing.
     */
    public  static int interpolate(Float wind )
    {
        //maps a value to the colour of the wind band it falls in

        float new_wind = Math.round(wind * 73);

        // The input is multiplied by 73 and rounded to a whole number before this search, so the
        // gaps between bands, such as between 3 and 4, are never reached. For example, wind 0.1
        // gives 7.3, rounded to 7, which lies in the pair at indices 6 and 7. colourIndex is then
        // 6 / 2 * 4 = 12, the fourth colour.
        for (int i = 0; i < WIND_BOUNDS.length; i+=2){

            if (new_wind >= WIND_BOUNDS[i] && new_wind <= WIND_BOUNDS[i + 1]){

                //Map to the corresponding rgba color values
                int colourIndex = i / 2 * 4;

                // Each 0 to 1 component is multiplied by 255 and truncated, so a stored 1.0
                // becomes 255 and fractional results round down.
                int r= (int)(WIND_COLOURS[colourIndex] * 255.0F);
                int g = (int)(WIND_COLOURS[colourIndex + 1] * 255.0F);
                int b = (int)(WIND_COLOURS[colourIndex + 2] * 255.0F);

                return Color.argb((int)(WIND_COLOURS[colourIndex + 3] * 255.0F), r, g, b);
            }
        }

        return Color.GRAY;
    }

    /**
     * Multiplies the session's screenDensity by a factor for the screen size bucket: 1.5 for extra
     * large, 1.2 for large, 1.1 for normal and 1.0 for small. A size outside these four, such as
     * undefined, leaves the density unchanged. Team icons, their label text and wind arrows all
     * depend on this value, so changing a factor resizes all three.
     */
    public static float scaleForScreen(){
        //Scale based on density
        float shape_scale = ybRaceSession.getSession().screenDensity;

        //Scale based on screen size
        int screenSize = AtlasApplication.getScreenConfig().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        // SCREENLAYOUT_SIZE_MASK isolates the size bits of screenLayout, so other layout flags do
        // not affect these comparisons, and at most one of them can match.
        if (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE ){
            shape_scale = shape_scale * 1.5F;
        }

        if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE ){
            shape_scale = shape_scale * 1.2F;
        }

        if (screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL ){
            shape_scale = shape_scale * 1.1F;
        }

        if (screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL ){
            shape_scale = shape_scale * 1.0F;
        }

        return shape_scale;
    }


    //Calculates contrast, returns white or black
    public static int contrastColour(int color) {

        // Counting the perceptive luminance - human eye favors green color...
        int a = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;

        // The weighted sum uses integer arithmetic and ranges from 0 to 255, and alpha is ignored.
        // Pure red (255, 0, 0) gives 76245 / 1000 = 76, so white text; yellow (255, 255, 0) gives
        // 225930 / 1000 = 225, so black text.
        if (a >= 128)
            return Color.BLACK; // bright colors - black font

        return Color.WHITE; // dark colors - white font
    }


    /**
     * Builds an ARGB colour from a hex string and an opacity from 0 to 1. The '#' is removed so
     * input with or without it works. Alpha is clamped between 0.0001 and 1.0, scaled by 255,
     * truncated, and written as two lowercase hex digits in front of the colour.
     */
    public static int colourFromHexAndAlpha(String colour, Double alpha) {
        colour =  colour.replace("#", "");
        // For example, "#ff0000" with alpha 0.5 gives 127, so "#7fff0000". An alpha of 0 becomes
        // 0.0255, which truncates to "00". The colour must hold six hex digits so the result has
        // the eight that Color.parseColor reads as alpha then red, green and blue. A null alpha or
        // colour throws a NullPointerException.
        return Color.parseColor("#" + String.format("%02x", (int)(Math.min(Math.max(0.0001, alpha), 1.0) * 255)) + colour);
    }

}
