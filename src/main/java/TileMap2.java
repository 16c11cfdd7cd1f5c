/*
 * Loads a tile map and its track objects from a resource and draws the visible part through an
 * off-screen buffer that is scrolled rather than fully redrawn. The constructor reads the tile
 * sizes, dimensions, row-major tile indexes and a pixel offset, then the track headers, and sizes
 * the viewport and strip images from the screen. setTileSet must run before draw, because
 * allocateBuffer creates viewBuffer and marks the last position as unknown. On each draw where the
 * top-left tile changed, the old buffer contents are shifted by whole tiles through the row and
 * column strips. drawTiles then redraws only the tiles outside the kept block, and the buffer is
 * drawn at the sub-tile offset.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap2
{
  byte tileW; // width of each tile
  byte tileH; // height of each tile
  short mapCols; // number of tile columns
  short mapRows; // number of tile rows
  short mapWidth; // map width in pixels
  short mapHeight; // map height in pixels
  
  /**
   * Row-major, so tile (col, row) is at col + row * mapCols.
   */
  byte[] tiles; // tile indexes
  
  int offsetX; // map x offset in pixels
  int offsetY; // map y offset in pixels
  
  byte viewCols; // number of tile columns visible on screen
  byte viewRows; // number of tile rows visible on screen
  
  byte objectCount; // number of track objects
  TrackHeader[] objects; // track objects
  TileSet tileSet; // tiles drawn by draw

  Image viewBuffer;
  int viewPixW;
  int viewPixH;
  /**
   * Top-left tile column and row currently held in viewBuffer; the 99999 set by allocateBuffer
   * forces a full redraw.
   */
  int lastX;
  int lastY;
  Image colStrip;
  Image rowStrip;
  int stripPixW;
  int stripPixH;
  
  public TileMap2(String fname)
  {
    try
    {
      // Any read failure is swallowed, leaving the fields read so far and the rest at their
      // defaults; the viewport is still set up.
      DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(fname));

      readMap(dis);
      readHeaders(dis);
      
      dis.close();
    }
    catch (Exception ex) { }
    
    // initiate viewport
    
    viewPixW = RaceCanvas.screenWidth;
    viewPixH = RaceCanvas.screenHeight;

    // These locals shadow the fields, so viewport sizing and mapWidth and mapHeight use 16-pixel
    // tiles whatever size the file holds.
    int tileW = 16;
    int tileH = 16;
    int alignedW = viewPixW / tileW * tileW;
    int alignedH = viewPixH / tileH * tileH;
    // A screen size that is not a multiple of 16 is padded by two tiles: width 130 aligns to 128
    // and becomes 160, giving 11 columns, while 176 stays 176 and gives 12.
    if (alignedW < viewPixW)
    {
      viewPixW = alignedW + (tileW << 1);
    }
    
    if (alignedH < viewPixH)
    {
      viewPixH = alignedH + (tileH << 1);
    }

    // The extra column and row cover the partial tile exposed by the sub-tile offset.
    viewCols = (byte)(viewPixW / tileW + 1);
    viewRows = (byte)(viewPixH / tileH + 1);
    mapWidth = (short)(mapCols * tileW);
    mapHeight = (short)(mapRows * tileH);
    stripPixW = viewCols * tileW;
    stripPixH = viewRows * tileH;
    
    // One tile column and one tile row, used as scratch images when shifting the buffer.
    colStrip = Image.createImage(tileW, stripPixH);
    rowStrip = Image.createImage(stripPixW, tileH);
  }
  
  private void readMap(DataInputStream dis) throws Exception
  {
    tileW = dis.readByte();
    tileH = dis.readByte();
    mapCols = dis.readShort();
    mapRows = dis.readShort();
    
    tiles = new byte[mapCols * mapRows];
    for (int i = 0; i < mapRows; ++i)
    {
      for (int j = 0; j < mapCols; ++j)
      {
        tiles[j + i * mapCols] = dis.readByte();
      }
    }
    
    offsetX = dis.readInt();
    offsetY = dis.readInt();
  }
  
  /**
   * Draws the tiles from column startX and row startY at view-relative positions. It skips tiles
   * whose view column lies in [dropX, reservedX) and whose view row lies in [dropY, reservedY),
   * since that block was already copied into the buffer. Columns and rows are clipped to the map
   * edge.
   */
  public void drawTiles(Graphics g, AnimatedSprite tileSprite, int startX, int startY, int dropX, int dropY, int reservedX, int reservedY)
  {
    int endX = viewCols + startX;
    int endY = viewRows + startY;
    
    byte[] mapTiles = tiles;
    if (endY > mapRows) {endY = mapRows;}
    if (endX > mapCols) {endX = mapCols;}
    
    int totalDrawn = 0;
    int clippedCount = 0;
    
    for (int i = startY; i < endY; ++i)
    {
      int rowOffset = i * mapCols;
      
      for (int j = startX; j < endX; ++j)
      {
        if (j-startX >= dropX && i-startY >= dropY && j-startX < reservedX && i-startY < reservedY)
        {
          ++clippedCount;
        }
        else
        {
          byte tile = mapTiles[j + rowOffset];
          // Subtraction binds before the shift, so this is the view column times 16.
          int tileX = j - startX << 4;
          int tileY = i - startY << 4;
          tileSprite.setFrame(tile);
          tileSprite.setPosition2(tileX, tileY);
          tileSprite.paint(g);
          ++totalDrawn;
        }
      }
    }
  }
  
  public void draw(Graphics g, AnimatedSprite tileSprite)
  {
    // Integer division truncates, so offsetX -37 with 16-pixel tiles gives column 2 and drawX 32 -
    // 37 = -5, shifting the buffer 5 pixels left.
    int tileColStart = -(offsetX / tileW);
    int tileRowStart = -(offsetY / tileH);
    int drawX = tileColStart * 16 + offsetX;
    int drawY = tileRowStart * 16 + offsetY;
    if (tileColStart < 0) {tileColStart = 0;}
     if (tileRowStart < 0) {tileRowStart = 0;}
    if (tileColStart == lastX && tileRowStart == lastY)
    {
      g.drawImage(viewBuffer, drawX, drawY, Graphics.LEFT | Graphics.TOP);
    }
    else
    {
      // A positive shift means the view moved toward lower columns or rows, so the old contents
      // move right or down by that many tiles.
      int shiftX = lastX - tileColStart;
      int shiftY = lastY - tileRowStart;
      Graphics bufferG = viewBuffer.getGraphics();
      int pos;
      if (shiftY != 0)
      {
        Graphics rowG = rowStrip.getGraphics();
        if (shiftY > 0)
        {
          pos = stripPixH;
          
          // Rows are copied bottom-up, so each row is moved before the row above lands on it; each
          // one passes through rowStrip rather than drawing viewBuffer onto itself.
          for (int y = pos - 16 * shiftY; y >= 0; y -= 16)
          {
            rowG.drawImage(viewBuffer, 0, -y, Graphics.LEFT | Graphics.TOP);
            bufferG.drawImage(rowStrip, 0, y + 16 * shiftY, Graphics.LEFT | Graphics.TOP);
          }
        }
        else if (shiftY < 0)
        {
          // Moving contents up is done top-down, for the same reason.
          for (int y = -(16 * shiftY); y < stripPixH; y += 16)
          {
            rowG.drawImage(viewBuffer, 0, -y, Graphics.LEFT | Graphics.TOP);
            bufferG.drawImage(rowStrip, 0, y + 16 * shiftY, Graphics.LEFT | Graphics.TOP);
          }
        }
      }
      
  hLoop:
      {
        if (shiftX != 0)
        {
          Graphics colG = colStrip.getGraphics();
          if (shiftX > 0)
          {
            pos = stripPixW;
            pos -= 16 * shiftX;
            
            while (true)
            {
              // The same copy runs right to left through colStrip; the break leaves the labelled
              // block and skips the shiftX < 0 branch.
              if (pos < -16) {break hLoop;}
               colG.drawImage(viewBuffer, -pos, 0, Graphics.LEFT | Graphics.TOP);
              bufferG.drawImage(colStrip, pos + 16 * shiftX, 0, Graphics.LEFT | Graphics.TOP);
              pos -= 16;
            }
          }
          
          if (shiftX < 0)
          {
            for (int x = -(16 * shiftX); x <= stripPixW; x += 16)
            {
              colG.drawImage(viewBuffer, -x, 0, Graphics.LEFT | Graphics.TOP);
              bufferG.drawImage(colStrip, x + 16 * shiftX, 0, Graphics.LEFT | Graphics.TOP);
            }
          }
        }
      }
      
      // region already copied from the old buffer, skipped when redrawing tiles
      int keepStartY = 0;
      int keepEndY = 0;
      int keepStartX;
      int keepEndX;
      // The kept columns are those the copy filled: after a shift of -1 with 12 columns, columns
      // 0..10 are kept and only column 11 is redrawn, and after a shift of +2, columns 0 and 1 are
      // redrawn.
      if (shiftX < 0)
      {
        keepStartX = 0;
        keepEndX = viewCols + shiftX;
      }
      else if (shiftX > 0)
      {
        keepStartX = shiftX;
        keepEndX = viewCols + 1;
      }
      else
      {
        keepStartX = 0;
        keepEndX = viewCols + 1;
      }
      
      if (shiftY < 0)
      {
        keepStartY = 0;
        keepEndY = viewRows + shiftY;
      }
      else if (shiftY > 0)
      {
        keepStartY = shiftY;
        keepEndY = viewRows + 1;
      }
      else if (shiftY == 0)
      {
        keepStartY = 0;
        keepEndY = viewRows;
      }
      
      // On the first draw after allocateBuffer, the shifts are near 99999, so the copy loops do
      // nothing, the kept range starts past the view, and every tile is redrawn.
      drawTiles(bufferG, tileSprite, tileColStart, tileRowStart, keepStartX, keepStartY, keepEndX, keepEndY);
      lastX = tileColStart;
      lastY = tileRowStart;
      g.drawImage(viewBuffer, drawX, drawY, Graphics.LEFT | Graphics.TOP);
    }
  }
  
  public void setTileSet(TileSet tileSet)
  {
    this.tileSet = tileSet;
    allocateBuffer(tileSet);
  }
  
  public void allocateBuffer(AnimatedSprite tileSprite)
  {
    int bufW = viewPixW;
    int bufH = viewPixH;
    // The 16 extra pixels on each axis leave room for the partial tile shown at the sub-tile
    // offset.
    viewBuffer = Image.createImage(bufW + 16, bufH + 16);
    lastY = 99999;
    lastX = 99999;
  }
  
  private void readHeaders(DataInputStream dis) throws Exception
  {
    // A byte count comes before the TrackHeader records, each of which reads its own fields from
    // the same stream.
    objectCount = dis.readByte();
    objects = new TrackHeader[objectCount];
    
    for (int i = 0; i < objectCount; ++i)
    {
      objects[i] = new TrackHeader(dis);
    }
  }
}
