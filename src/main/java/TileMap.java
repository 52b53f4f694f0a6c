/**
 * Holds a columns × rows grid of short tile indices for one ImageBank, plus a 30-slot int array of
 * parameters. Slots 0 to 3 keep the grid and tile sizes, 8 and 9 the total pixel width and height,
 * and 12 an id taken from ResourceManager.nextId, which is then incremented.
 */
final class TileMap {
   protected ImageBank owner; // 所属 ImageBank 对象（影像库）
   protected short[] tiles; // 地图块索引
   protected int[] state; // 地图状态参数

   public TileMap(int columns, int rows, ImageBank bank, int tileWidth, int tileHeight) {
      this.owner = bank;
      this.tiles = new short[columns * rows];

      this.state = new int[30];
      this.state[0] = columns; // 宽度
      this.state[1] = rows; // 高度
      this.state[2] = tileWidth; // 图块宽度
      this.state[3] = tileHeight; // 图块高度
      this.state[5] = 0;
      this.state[4] = 0;
      this.state[7] = 1;
      this.state[6] = 1;
      this.state[8] = columns * tileWidth; // 总宽度
      this.state[9] = rows * tileHeight; // 总高度
      this.state[10] = Integer.MAX_VALUE;
      this.state[11] = Integer.MAX_VALUE;
      this.state[12] = ResourceManager.nextId++;
      this.state[15] = 0;
   }
}
