/*
 * Keeps a side-scrolling, destructible landscape as one fixed-point height per column (pixel
 * heights shifted left by 10 bits). It paints that landscape into an off-screen image plus an
 * optional minimap strip, and runs the shots and explosions that carve it. All state is static, so
 * the constructor must run first: it sets the screen size, builds heights, trees and tanks through
 * createTerrain, then allocates the shot, explosion, crater and scroll tables. Each frame
 * advanceOneFrame moves shots and turns hits into explosions. Once everything has settled it
 * applies crater and tank damage through causeDamage and redrawTerrain. setCenter, followTank and
 * scrollTo move the visible window, which is kept inside the terrain.
 */
package com.garrorex.BG3;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.jscience.util.MathFP;

//class to hold terrain info and implement destructible terrain
public final class World
{

    /**
     * Number of idle frames counted in holdTime after shots and explosions finish; the world stays
     * non-interactive until holdTime reaches it, and crater damage is applied on the frame where
     * holdTime is 1.
     */
    public static final int HOLD_TIME = 10;
    public static int holdTime = 0;

    /**
     * Terrain width in columns, equal to width*(3+size); also the length of heights and the width
     * of the terrain image.
     */
    public static int terrainWidth;
    public static int terrainImageWidth, terrainImageHeight;
    private static Image terrainImage;
    /**
     * Drawing surface of terrainImage; this class and the tanks paint into it, and its clip is
     * left at the last redrawn range.
     */
    public static Graphics terrainImageGraphics;
    /**
     * The minimap is screen wide and a quarter of the screen high; minimapImageHeight stays 0
     * without one, which advanceOneFrame uses to skip it and to place the terrain at the screen
     * top.
     */
    public static int minimapImageWidth, minimapImageHeight;
    private static Image minimapImage;
    private static Graphics minimapImageGraphics;

    private static Image terrainBackgroundTile, treeImage;
    /**
     * Tree count is this percentage of the image width divided by the nine-column tree profile:
     * 528 columns give 528*90/900 = 52 trees.
     */
    private static final int TREE_PERCENTAGE = 90;
    public static final int earthColor = 0x8b4513;
    public static final int skyColor = 0x87cefa;

    public static int width;
    public static int height;
    /**
     * Seven tenths of terrainImageHeight; fixed-point heights become image pixels by multiplying
     * by heightScalar/terrainImageHeight.
     */
    private static int heightScalar;
    /**
     * Terrain column shown at the middle of the screen; setCenter keeps it between w2 and
     * terrainWidth-w2-1.
     */
    public static int centerX; //centered here

    public static Tank tanks[];

    private static final int MAX_SHOTS = 6;
    /**
     * Live shots sit packed in slots 0..numShots-1 in firing order; slot 0 is the shot the camera
     * follows.
     */
    public static Shot shots[];
    public static int numShots;

    /**
     * numExplosions counts explosions kept for painting and damage until the hold period applies
     * them; activeExplosions counts down as they stop animating.
     */
    private static int numExplosions, activeExplosions;
    private static final int MAX_EXPLOSIONS = 12;
    private static Explosion explosions[];
    /**
     * Set once the shot in slot 0 ends; until then advanceOneFrame keeps the camera on that shot,
     * and fireTank clears it.
     */
    private static boolean firstHit;

    public static int w2; //screenW/2 to save time

    /**
     * True while shots or explosions are in flight and through the hold period after them;
     * advanceOneFrame returns it.
     */
    public static boolean nonInteractive = false;

    private static int maxHeight, minHeight; //max,min terrain heights (fixed point)
    public static int circleHeights[]; //circle equations inverse for terrain collision detection
    /**
     * One row per tree: [0] its column (-100 once removed), [1] ground pixel height there, [2..10]
     * the fixed-point ground heights of the nine columns under it, stored right to left. Only
     * filled while createTerrain runs.
     */
    private static int trees[][]; //tree x-positions and top (relative) heights
    static boolean useMinimap; //whether to use minimap; for performance

    static int size; //world is (3 + size) screens wide
    /**
     * Fixed-point ground height per column, measured up from the image bottom; after creation only
     * causeDamage changes it, only downwards, and never below 0.
     */
    public static int heights[];

    public static Random random;

    /**
     * createTerrain must see width, height, useMinimap, size and random already set, and it sets
     * terrainWidth, which the jumps table and centerX below depend on.
     */
    public World(int width, int height, int numTanks, boolean useMinimap, int size)
    {
        World.width = width;
        World.height = height;
        World.useMinimap = useMinimap;
        World.size = size;

        random = new Random();

        try
        {
            // Chooses the pebble tile whenever registeredState() returns 1, otherwise pebble or
            // dirt at about even odds. A failed load leaves the tile null, which drawTerrain
            // handles by skipping the tiling.
            if( 1 == BGMid.registeredState() || Math.abs(random.nextInt()) % 10000 > 5000 )
            {
                terrainBackgroundTile = Image.createImage("/images/pebble.png");
            }
            else
            {
                terrainBackgroundTile = Image.createImage("/images/DirtTile.png");
            }
        }
        catch( IOException e ) { }
        try
        {
            treeImage = Image.createImage("/images/tree.png");
        }
        catch( IOException e ) { }

        new Explosion( 1,2,3 ).advanceOneFrame(); // load animation

        w2=width/2;
        // Heights are kept between 30% and 70% of the screen height, and each midpoint pass
        // shrinks the random offset by 5/12.
        createTerrain( 3*height/10,(height-3*height/10),5,
                                       12,numTanks); //(minHt,maxHt,roughness num,roughness den,numTanks)

        shots=new Shot[MAX_SHOTS];
        explosions=new Explosion[MAX_EXPLOSIONS];
        circleHeights=new int[30];
        int thirtySquared = MathFP.toFP(900);// 30^2
        // Builds a quarter circle of radius 30 as a crater profile: entry x holds floor(sqrt(900 -
        // x*x)) in fixed point, so entry 18 is sqrt(576) = 24, stored as 24<<10. causeDamage
        // samples and shrinks it to each explosion's size.
        for( int x = 0; x < 30; x++ )
        {
            circleHeights[x]=MathFP.toInt(MathFP.sqrt(MathFP.sub(
                                                                        thirtySquared,MathFP.toFP(x*x))))<<10;
        }

        jumps = new int[10];
        // This is an easing profile, proportional to 1,2,3,4,5,5,4,3,2,1 times terrainWidth/30.
        // scrollTo divides by terrainWidth again, so step k moves about k/30 of the distance,
        // and the ten steps add up to the whole distance.
        for( int i = 0; i < 5; i++ )
        {
            jumps[i] = (i+1) * terrainWidth / 30;
            jumps[10-(i+1)] = jumps[i];
        }

        centerX=terrainWidth/2;
    }

    /**
     * Callers must keep fewer than MAX_EXPLOSIONS (12) explosions pending, since the count only
     * resets after damage is applied.
     */
    public static final void createExplosion( Shot s )
    {
        explosions[numExplosions] = new Explosion( s.x, s.y, s.power );
        numExplosions++;
        activeExplosions++;
    }

    public static final boolean advanceOneFrame( Graphics g )
    {
        int result;
        for( int i = 0; i < numShots; i++ )
        {
            // Result -2 means the shot is still flying, -1 that it ended without exploding,
            // anything else that it hit and explodes at its position. Ended shots are removed by
            // shifting later ones down, which keeps firing order.
            result = shots[i].advanceOneFrame();
            switch( result )
            {
            case -2:
                break;
            case -1:
                // The end of the slot-0 shot stops the camera following shots for the rest of the
                // turn.
                if( 0 == i )
                {
                    firstHit = true;
                }
                shots[i] = null;
                for( int j = i; j < numShots - 1; j++ )
                {
                    shots[j] = shots[j+1];
                }
                numShots--;
                i--; // the next shot has moved into slot i
                break;
            default:
                if( 0 == i )
                {
                    firstHit = true;
                }
                createExplosion(shots[i]);
                shots[i] = null;
                for( int j = i; j<numShots-1; j++ )
                {
                    shots[j] = shots[j+1];
                }
                numShots--;
                i--; // the next shot has moved into slot i
                break;
            }
        }

        for( int i = 0; i < numExplosions; i++ )
        {
            // activeExplosions drops each time an explosion reports it is not animating; the idle
            // test below only checks that it is at most zero.
            if( ! explosions[i].advanceOneFrame() )
            {
                activeExplosions--;
            }
        }

        // Once nothing moves, the hold counter runs. On the first idle frame holdTime goes from 0
        // to 1, on the second the pending explosions dig craters and hurt tanks, and it then
        // climbs to HOLD_TIME. The next frame ends the turn by clearing nonInteractive and
        // holdTime, eleven idle frames in all.
        if( 0 >= numShots && 0 >= activeExplosions )
        {
            if( nonInteractive && holdTime == 1 )
            {
                for( int i = 0; i < numExplosions; i++ )
                {
                    causeDamage(explosions[i]);
                }
                numExplosions = 0;
                activeExplosions = 0;
                holdTime++;
            } else if( nonInteractive && holdTime < HOLD_TIME)
            {
                holdTime++;
            }
            else
            {
                nonInteractive = false;
                holdTime = 0;
            }
        }
        else
        {
            nonInteractive = true; //can't move world if moving stuff
        }
        if( nonInteractive  && !firstHit )
        {
            // Shot x is fixed point, so >>10 gives the column to centre on.
            setCenter(shots[0].x>>10); //follow first shot if not interactive
        }
        if( 0 != minimapImageHeight )
        {
            g.drawImage( minimapImage,0,0, Graphics.TOP | Graphics.LEFT );
            g.setColor(0x000000);
            // Outlines the visible window by scaling terrain columns to minimap pixels: with width
            // 176, terrainImageWidth 528 and centerX 264 the box starts at 176*176/528 = 58 and is
            // 58 pixels wide.
            g.drawRect( minimapImageWidth*(centerX-width/2)/terrainImageWidth, 0,
                                width*minimapImageWidth/terrainImageWidth, minimapImageHeight );
        }
        // Shifts the terrain image so column centerX lands at screen column w2, just below the
        // minimap strip.
        g.drawImage( terrainImage, w2-centerX, minimapImageHeight, Graphics.TOP | Graphics.LEFT );

        for( int i = 0; i < numShots; i++ )
        {
            shots[i].paint(g,centerX);
        }
        for( int i = 0; i < numExplosions; i++ )
        {
            explosions[i].paint(g,centerX);
        }
        return nonInteractive;
    }

    /**
     * Carves a circular crater into heights and damages nearby tanks. deltaX = 30/power is the
     * step through circleHeights, and each sample is divided by deltaX, so the crater spans about
     * power columns each side. power must be 1..30 to keep deltaX nonzero. The explosion's x is
     * used directly as a column and its y as a height in heights units.
     */
    private static void causeDamage( Explosion explosion )
    {
        int deltaX = circleHeights.length / explosion.power;
        int centerY = explosion.y;
        int x = explosion.x;
        int he;
        int exTop; // he + centerY
        int exBot; // centerY - he
        int h;
        tanks[BattlegroundCanvas.currentPlayerI].hitX = x;
        for( int i = 0; i < circleHeights.length/deltaX; i++ )
        {
            // For power 5, deltaX is 6, so i runs 0..4 and the half-height at the centre is
            // (30<<10)/6 = 5<<10.
            he = ( circleHeights[ i * deltaX ] / deltaX );
            exTop = centerY + he;
            exBot = centerY - he;
            if( x + i < terrainWidth )
            {
                h = heights[ x + i];
                // Ground above the crater top sinks by the full crater height 2*he; ground inside
                // the crater is cut down to its bottom; lower ground is untouched. Both cases only
                // lower heights, which redrawTerrain relies on.
                if( h > exTop )
                {
                    h -= 2 * he;
                }
                else if( h >= exBot )
                {
                    h = exBot;
                }
                heights[x + i] = h;
                if( heights[x + i] < 0 )
                {
                    heights[x + i] = 0;
                }
            }
            // The i != 0 test keeps the centre column from being carved twice.
            if( x - i >= 0 && i != 0 )
            {
                h = heights[ x - i];
                if( h > exTop )
                {
                    h -= 2 * he;
                }
                else if( h >= exBot )
                {
                    h = exBot;
                }
                heights[x - i] = h;
                if( heights[x - i] < 0 )
                {
                    heights[x - i] = 0;
                }
            }
        }
        // check for damage to tanks
        for( int i = 0; i < tanks.length; i++ )
        {
            // A tank strictly within power columns of the centre loses 400*power health, 2000 for
            // power 5, with no falloff by distance.
            if( tanks[i].x < x + explosion.power && tanks[i].x > x - explosion.power )
            {
                tanks[i].health -= 400 * explosion.power;
            }
        }
        redrawTerrain( x - explosion.power - 3, x + explosion.power + 3 );
    }

    public static void setCenterDelta( int delta )
    {
        setCenter(centerX + delta);
    }

    /**
     * Clamps the centre so the screen never shows past either terrain edge, and returns the
     * clamped value: with w2 88 and terrainWidth 528 the allowed range is 88..439.
     */
    public static final int setCenter( int x )
    {
        centerX = x;
        if( centerX < w2 )
        {
            centerX = w2;
        }
        else if( x > terrainWidth - w2-1 )
        {
            centerX = terrainWidth -w2-1;
        }
        return centerX;
    }

    private static final void createTerrain( int minHeight,int maxHeight,int roughnessNumerator,
                                             int roughnessDenominator,int numTanks )
    {
        // Takes pixel bounds and works in fixed point from here on. On OutOfMemoryError the
        // partial buffers are dropped, size shrinks by one screen and the build restarts with the
        // same pixel bounds.
        minHeight <<= 10;
        maxHeight <<= 10;
        World.maxHeight = maxHeight;
        World.minHeight = minHeight;
        final int SIZE_DENOMINATOR = 8;
        final int MINIMAP_SIZE = 2;
        final int TERRAIN_SIZE = ( useMinimap ? 5 : 7 );

        try
        {
            terrainWidth = width * ( 3 + size );
            terrainImageWidth = terrainWidth;
            // The terrain image takes 5/8 of the screen height with a minimap, which takes 2/8,
            // and 7/8 without one.
            terrainImageHeight = TERRAIN_SIZE*height/SIZE_DENOMINATOR;
            terrainImage = Image.createImage( terrainImageWidth, terrainImageHeight );
            terrainImageGraphics = terrainImage.getGraphics();
            heights = new int[ terrainWidth ];
        }
        catch( OutOfMemoryError oome )
        {
            size--; //try smaller size
            heights = null;
            terrainImage = null;
            terrainImageGraphics = null;
            System.gc();
            createTerrain( minHeight >> 10, maxHeight >> 10, roughnessNumerator,
                           roughnessDenominator, numTanks );
            return;
        }

        minimapImageHeight = 0;
        if( useMinimap )
        {
            minimapImageWidth = width;
            minimapImageHeight = MINIMAP_SIZE*height/SIZE_DENOMINATOR;
            minimapImage = Image.createImage( minimapImageWidth, minimapImageHeight );
            minimapImageGraphics = minimapImage.getGraphics();
        }

        //random fractal height map by midpoint displacement
        int [][] mpHeights = new int[2][132];
        // Midpoint displacement in two alternating rows, where a zero entry ends a row. Each of
        // the d = 5 passes inserts, between each pair of neighbours, their average plus a random
        // offset in (-delta, delta). 2 points grow to 3, 5, 9, 17 and finally 33, and pow ends as
        // 32 segments.
        int d = 5; //depth
        int me = 0;
        int other = 1;
        mpHeights[1][0] = ( maxHeight + minHeight ) / 2;
        mpHeights[1][1] = ( maxHeight + minHeight ) / 2;
        // The first offset bound is 128 pixels in fixed point, scaled by
        // roughnessNumerator/roughnessDenominator after each pass.
        int delta = 128 << 10;
        int pow = 1;
        for( int i = 0; i < d && delta != 0; i++ )
        {
            me = i % 2;
            other = (i + 1) % 2;
            int left = mpHeights[other][0];
            int right = mpHeights[other][1];
            mpHeights[me][0] = left;
            int mei = 1;
            for( int otheri = 1; right != 0; otheri++ )
            {
                int thisHeight = ( left + right ) / 2 + random.nextInt() % delta;
                // A height outside the bounds is replaced by one up to a quarter of minHeight
                // beyond the bound it crossed, so the range can be slightly exceeded.
                if( thisHeight < minHeight )
                {
                    thisHeight = minHeight - Math.abs(random.nextInt() % ( minHeight / 4 ));
                }
                else if( thisHeight > maxHeight )
                {
                    thisHeight = maxHeight + Math.abs(random.nextInt() % ( minHeight / 4 ));
                }
                mpHeights[me][mei] = thisHeight;
                mei++;
                mpHeights[me][mei] = right;
                mei++;
                left = right;
                right = mpHeights[other][otheri + 1];
            }
            delta = roughnessNumerator * delta / roughnessDenominator;
            pow *= 2;
        }

        int hi = 0;
        int here = mpHeights[me][hi];
        try
        {
            // Point hi goes to column terrainWidth*hi/pow, so with 528 columns and pow 32 points
            // land at 0, 16, 33, 49 and so on. The last point maps to column terrainWidth, past
            // the end, and the caught exception ends the loop there.
            while( here != 0 )
            {
                heights[ terrainWidth * hi / pow] = here;
                hi++;
                here = mpHeights[me][hi];
            }
        }
        catch( ArrayIndexOutOfBoundsException e )
        {
        }

        heights[terrainWidth-1] = heights[0]; //so that terrain is smooth if tanks shoot beyond edge of world
        //interpolate linearly between the generated points
        int startX = 0;
        int startY = ( minHeight + maxHeight ) / 2;
        // Every nonzero column is a key point. The zero columns before it are filled along a
        // straight line with an integer per-column slope, whose truncation can leave a small step
        // just before each key point.
        for( int x = 1; x < terrainWidth; x++ )
        {
            if( heights[x] > 0 )
            {
                int finishY;
                if( x == terrainWidth )
                {
                    finishY = (minHeight + maxHeight)/2;
                }
                else
                {
                    finishY = heights[x];
                }
                int slope = ( finishY - startY ) / ( x - startX );
                int hereY = startY;
                for( int i = startX + 1; i < x; i++ )
                {
                    hereY += slope;
                    heights[i] = hereY;
                }
                startX = x;
                startY = finishY;
            }
        }

        // With a terrain image 130 pixels high, heightScalar is 130 - 39 = 91.
        heightScalar = terrainImageHeight - 3 * terrainImageHeight / 10;
        int treeHeights[] = new int[]{ 7,8,10,11,13, 11,10,8,7 };
        trees = new int[ terrainImageWidth*TREE_PERCENTAGE/( treeHeights.length*100 )][(treeHeights.length+2) ];

        //make trees,also scale to terrainImageHeight
        int treeDeltas[] = new int[terrainWidth];
        for( int i = 0; i < trees.length; i++ )
        {
            // Tree columns fall in 4..terrainWidth-6 so the nine-column profile fits, and
            // insertion keeps trees sorted by column, which the clump filter below needs.
            int treeX = Math.abs( random.nextInt() ) % ( terrainWidth - treeHeights.length )
                        + treeHeights.length / 2;
            int j=i; //sort trees
            while(j>0)
            {
                if( trees[j-1][0] > treeX )
                {
                    trees[j][0] = trees[j-1][0];
                    j--;
                }
                else
                {
                    break;
                }
            }
            trees[j][0]=treeX;
        }
        for( int i = 0; i < trees.length; i++ )
        {
            trees[i][1] = scaleTerrainHeight( heights[ trees[i][0]] );
            //create tree bitmap for line drawing
            int treeX = trees[i][0];
            int treeLeftEdge = Math.max( treeX - treeHeights.length / 2, 0 );
            int treeRightEdge = Math.min( treeX + treeHeights.length / 2, heights.length );
            for( int tx = treeLeftEdge; tx <= treeRightEdge; tx++ )
            {
                // Maps columns treeX-4..treeX+4 to slots 10..2; drawTerrain maps each slot back to
                // the same column.
                int ti = treeHeights.length / 2-tx + treeX+2;
                trees[i][ti] = heights[tx];
            }
        }

        placeTanks( numTanks );
        for( int i = 0; i < numTanks; i++ )
        {
            // if tree is too close to a tank make the tree disappear
            int tankX = tanks[i].x;
            for( int j = 0; j < trees.length; j++ )
            {
                int treeX = trees[j][0];
                // A tree closer than Tank.width+3 columns to any tank is marked removed with
                // column -100.
                if( Math.abs( tankX - treeX ) < Tank.width + 3 )
                {
                    trees[j][0] = -100;
                }
            }
        }
        // if too many trees are in a clump, dont draw them
        int prevX = -100;
        for( int ti = 0; ti < trees.length; ti++ )
        {
            // Walking the sorted list, a tree within 5 columns (half the row length of 11) of the
            // last kept tree is removed, so kept trees are at least 6 columns apart.
            if( trees[ti][0] < 0 || Math.abs( trees[ti][0] - prevX ) <= trees[ti].length / 2 )
            {
                trees[ti][0] = -100;
            }
            else
            {
                prevX = trees[ti][0];
            }
        }

        for( int i = 0; i < trees.length; i++ )
        {
            //raise the terrain under each tree by the tree's height profile
            int treeX = trees[i][0];
            try
            {
                // treeDeltas keeps per column the tallest tree profile pixel covering it, 7 to 13;
                // removed trees at -100 fail the bounds test and add nothing.
                for( int j = -treeHeights.length / 2; j <= treeHeights.length / 2; j++ )
                {
                    if( treeX + j >= 0 && treeX + j < terrainWidth )
                    {
                        treeDeltas[treeX + j] = Math.max( treeDeltas[treeX + j],
                                                          treeHeights[j + treeHeights.length / 2] );
                    }
                }
            }
            catch( Exception e ) { }
        }

        for( int i = 0; i < treeDeltas.length; i++ )
        {
            // Raises each column by its tree profile in pixels and converts back, so trees become
            // part of the destructible ground and every height loses its low 10 bits.
            heights[i] = scalePixelsToHeight( treeDeltas[i] + scaleTerrainHeight( heights[i] ) );
        }

        //draw terrain, then free what is no longer needed
        drawTerrain( 0, terrainWidth - 1 );
        // drawTerrain reads trees, so from here on only redrawTerrain may repaint the terrain.
        treeDeltas = null; trees = null;
        treeImage = null;
        terrainBackgroundTile = null;
        System.gc();
    }
    public static final int tankColors[] = { 0xff0000,0x990099, 0xfff000, 0xa2a2a2 };

    /**places tanks on the terrain without letting them collide */
    public static final void placeTanks( int numTanks )
    {
        // Thirteen evenly spaced slots; 0, 3, 6, 9 and 12 start blocked, leaving the pairs 1-2,
        // 4-5, 7-8 and 10-11. Taking a slot blocks it and both neighbours, so each tank uses up a
        // whole pair: at most four tanks fit, one per tankColors entry, and a fifth would never
        // find a free slot. The blocked ends keep j-1 and j+1 in range.
        tanks = new Tank[numTanks];
        Tank.terrainImageHeight = terrainImageHeight;
        Tank.tankImageI=0;
        boolean places[] = new boolean[13];
        places[0] = places[3] = places[6] = places[9] = places[12] = true;
        for( int i = 0; i < numTanks; i++ )
        {
            int j = Math.abs( random.nextInt() ) % places.length;
            while( places[j] )    //avoid collisions
            {
                j = Math.abs( random.nextInt() ) % places.length;
            }
            places[j-1] = places[j] = places[j+1] = true;
            // Slot j puts the tank at column j*terrainWidth/12, for example 176 for slot 4 of 528
            // columns; the last argument is a random value in 0..179.
            tanks[i] = new Tank( j * terrainWidth / ( places.length-1 ),
                                         heights, tankColors[i], Math.abs( random.nextInt() ) % 180 );
            tanks[i].redrawTerrainMap( terrainImageGraphics );
        }
    }

    /**
     * Repaints columns from..to after a crater by drawing sky from the top down to each surface,
     * which suffices because heights only fall after creation and the earth below is already
     * painted. The range is first widened to cover any tank straddling either end, then clamped to
     * the terrain.
     */
    public static final void redrawTerrain( int from, int to )
    {
        //redo including whole tank instead of getting part stuck in terrain
        for( int i = 0; i < tanks.length; i++ )
        {
            if( tanks[i].x - Tank.width / 2 < from && from < tanks[i].x + Tank.width / 2 )
            {
                from = tanks[i].x - Tank.width / 2;
            }
            if( tanks[i].x - Tank.width / 2 < to && to < tanks[i].x + Tank.width / 2 )
            {
                to = tanks[i].x + Tank.width / 2;
            }
        }
        if( from < 0 )
        {
            from = 0;
        }
        if( to >= terrainWidth )
        {
            to = terrainWidth-1;
        }
        terrainImageGraphics.setClip(from,0,to-from,terrainImageHeight);

        for( int i = from; i <= to; i++ )
        {
            int heightHere = ( scaleTerrainHeight( heights[i] ) );
            terrainImageGraphics.setColor( skyColor );
            terrainImageGraphics.drawLine( i, 0, i, terrainImageHeight - heightHere );
        }
        if( minimapImageWidth > 0 )
        {
            redrawMinimap( from, to );
        }
        for( int i = 0; i < tanks.length; i++ )
        {
            // Tanks overlapping the range refresh from heights and repaint themselves after the
            // sky lines that would otherwise cover them.
            if( from <= tanks[i].x + Tank.width / 2 && to >= tanks[i].x )
            {
                tanks[i].change( heights);
                tanks[i].redrawTerrainMap( terrainImageGraphics );
            }
        }
    }

    /**
     * Full paint used at creation: tiles earth over the range, paints each tree, then draws sky
     * above every column; it needs trees to be non-null.
     */
    public static final void drawTerrain( int from, int to )
    {
        if( from < 0 )
        {
            from = 0;
        }
        if( to >= terrainWidth )
        {
            to = terrainWidth - 1;
        }
        terrainImageGraphics.setClip( from, 0, to - from, terrainImageHeight );

        if( null != terrainBackgroundTile )
        {
            // Starts tiling at the tile boundary at or left of from, so tiles line up between
            // calls: with 16-pixel tiles, from 100 starts at 96.
            final int start = ( from / terrainBackgroundTile.getWidth() ) * terrainBackgroundTile.getWidth();
            for( int x = start; x < to; x += terrainBackgroundTile.getWidth() )
            {
                for(int y = 0; y < terrainImageHeight; y += terrainBackgroundTile.getHeight() )
                {
                    terrainImageGraphics.drawImage( terrainBackgroundTile, x, y, Graphics.TOP | Graphics.LEFT );
                }
            }
        }

        for( int i = 0; i < trees.length; i++ )
        {
            // draw a tree
            if( trees[i][0] < to && trees[i][0] >= from )
            {
                // Clears sky above the unraised ground under the tree and stands the tree image on
                // that ground. The later sky pass uses the raised heights, so only the part of the
                // image inside the raised tree profile stays visible.
                terrainImageGraphics.setColor( skyColor );
                for( int x = 2; x < trees[i].length; x++ )
                {
                    int heightHere = ( ( trees[i][x]>>10 ) * heightScalar / terrainImageHeight);
                    int drawX = trees[i][0] - x + 2 + ( trees[i].length - 2 ) / 2;
                    terrainImageGraphics.drawLine( drawX, 0, drawX, terrainImageHeight - heightHere );
                }

                terrainImageGraphics.drawImage( treeImage, trees[i][0], terrainImageHeight - trees[i][1] + 1, Graphics.BOTTOM | Graphics.HCENTER );
            }
        }

        for( int i = from; i <= to; i++ )
        {
            int heightHere = ( ( heights[i]>>10 ) * heightScalar / terrainImageHeight );

            terrainImageGraphics.setColor( skyColor );
            terrainImageGraphics.drawLine( i, 0, i, terrainImageHeight - heightHere );
        }
        if( minimapImageWidth > 0 )
        {
            redrawMinimap( from, to );
        }
        from -= width / 2;
        // Tanks within half a screen of the range are refreshed.
        to += width / 2;
        for( int i = 0; i < tanks.length; i++ )
        {
            if( from <= tanks[i].x && to >= tanks[i].x )
            {
                tanks[i].change( heights);
                tanks[i].redrawTerrainMap( terrainImageGraphics );
            }
        }
    }

    public static final void redrawMinimap( int from, int to )
    {
        // Samples every mmScalar-th column, mmScalar being 3+size when the minimap is screen wide,
        // and draws each as sky over earth: column 300 with mmScalar 3 lands at minimap x 100. All
        // tanks are then redrawn, as the columns may have covered them.
        final int mmScalar = terrainWidth / minimapImageWidth;
        for( int i = from; i <= to; i += mmScalar )
        {
            int where = i / mmScalar;
            int heightHere = ( scaleMinimapHeight( heights[i] ) );
            minimapImageGraphics.setColor( skyColor );
            minimapImageGraphics.drawLine( where, 0,
                                           where, minimapImageHeight - heightHere );
            minimapImageGraphics.setColor( earthColor );
            minimapImageGraphics.drawLine( where, minimapImageHeight - heightHere,
                                           where, minimapImageHeight );
        }
        for( int i = 0; i < tanks.length; i++ )
        {
            tanks[i].redrawMinimap( minimapImageGraphics );
        }
    }

    public static final int scaleTerrainHeight( int height )
    {
        // Converts fixed point to image pixels: 100<<10 with heightScalar 91 and image height 130
        // gives 100*91/130 = 70.
        return (height>>10) * heightScalar / terrainImageHeight;
    }

    /** scales pixels on terrainimage to MathFP heights on heights[] */
    public static final int scalePixelsToHeight( int pixels )
    {
        // Reverses scaleTerrainHeight up to rounding: 70 pixels give 70*130/91 = 100, returned as
        // 100<<10.
        return ( ( (pixels) * terrainImageHeight / heightScalar ) << 10 );
    }

    public static final int scaleMinimapHeight( int height )
    {
        // Offsets by half of minHeight and divides by maxHeight: with bounds 62 and 146 and a
        // 52-pixel minimap, height 146 gives (146-31)*52/146 = 40.
        return ( ( ( height - minHeight / 2 ) * minimapImageHeight ) / ( maxHeight ) );
    }

    public static final void fireTank( Tank t )
    {
        // Clearing firstHit makes advanceOneFrame follow the new shot until it ends.
        firstHit = false;
        addShot( t.fire() );
    }

    public static final void addShot( Shot s )
    {
        // Starts the non-interactive phase; at most MAX_SHOTS (6) shots may be in flight, as the
        // array has no room beyond that.
        nonInteractive = true;
        shots[numShots]=s;
        numShots++;
    }

    public static final void followTank( Tank t )
    {
        setCenter(t.x);
    }

    /**
     * -1 when idle, otherwise one more than the next index taken from jumps.
     */
    private static int scrollTimeRemaining = -1;
    private static final int SCROLLTIME = 10;
    private static int scrollDistance ;
    private static int jumps[];

    /**
     * Animated scroll meant to be called each frame with the same target; returns true while still
     * moving. The first call only records the distance and starts a 10-step countdown. Each later
     * call moves by scrollDistance*jumps[k]/terrainWidth with k counting down from 9, and the call
     * after the last step snaps to x to absorb rounding. With terrainWidth 528 and distance 200
     * the first step is 200*17/528 = 6 columns.
     */
    public static boolean scrollTo(int x)
    {
        int before = centerX;
        if( x == centerX )
        {
            return false;
        }
        if( scrollTimeRemaining > 0 )
        {
            setCenter( centerX + scrollDistance * jumps[--scrollTimeRemaining] / terrainWidth );
            // If clamping at a terrain edge stopped the move, the scroll ends early.
            if( before == centerX )
            {
                scrollTimeRemaining = -1;
                return false;
            }
            return true;
        }
        else if( scrollTimeRemaining == 0 )
        {
            setCenter(x);
            scrollTimeRemaining = -1;
            return false;
        }
        else // remaining < 0
        {
            scrollDistance = x - centerX;
            scrollTimeRemaining = SCROLLTIME;
            return true;
        }
    }
}
