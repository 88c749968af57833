/*
 * Builds a random 13-by-11 board in grid and items. generate() seeds the shared Random and picks
 * one of seven layouts, storing its parameters in static fields. It sets each cell to 0 or 1 from
 * zoneScore() around one to three centres. It may then seal the rightmost cell of each row, turn
 * isolated filled cells into targets, spread tile values over cells still at 1, lay three-cell
 * runs and finally add one target. The order matters: targets take filled, unmarked cells, tiles
 * overwrite only cells at 1, and runs need cells between 1 and 8.
 */
import java.util.Random;

/**
 * The board is 13 rows by 11 columns, row-major at row * 11 + col, 169 cells in all. A value of 0
 * is empty and 9 is a target whose type + 1 is kept in items.
 */
public class BoardGenerator {
   static boolean initialized = false;
   public int[] grid;
   /**
    * Pairs of type and weight; the weights add up to 101, and type 5 is most likely at 25.
    */
   private int[][] tileWeights = new int[][]{{0, 2}, {1, 4}, {2, 4}, {3, 8}, {4, 4}, {5, 25}, {6, 5}, {7, 10}, {8, 5}, {9, 1}, {10, 5}, {11, 2}, {12, 3}, {13, 13}, {20, 10}};
   /**
    * fillRandomTiles() picks an entry with equal chance, so 2 and 23 each come up 3 times in 8.
    */
   public int[] tileTypes = new int[]{2, 2, 2, 23, 23, 23, 16, 25};
   public int[] items;
   static Random random = new Random();
   /**
    * Layout parameters written by generate() and read by zoneScore() and evaluateCell(); as
    * statics they are shared by every instance.
    */
   static int threshold;
   static int layoutType;
   static int ellipseA;
   static int ellipseB;
   static int ellipseC;
   /**
    * Centres for layout 6, passed to zoneScore() as centre row and column in that order.
    */
   static int p1x;
   static int p1y;
   static int p2x;
   static int p2y;
   static int p3x;
   static int p3y;
   /**
    * Set when placeShips() lays a special run; generate() reads it to decide on its final target.
    */
   static boolean specialPlaced = false;

   /**
    * True only when the three cells from col rightward are filled but not targets and the cells
    * beneath hold nothing above 9.
    */
   private boolean fitsHorizontal(int row, int col) {
      return (this.grid[row * 11 + col] == 0 || this.grid[row * 11 + col + 1] == 0 || this.grid[row * 11 + col + 2] == 0 || this.grid[row * 11 + col] >= 9 || this.grid[row * 11 + col + 1] >= 9 || this.grid[row * 11 + col + 2] >= 9 || row + 1 < 13 && this.grid[(row + 1) * 11 + col] > 9 || this.grid[(row + 1) * 11 + col + 1] > 9 || this.grid[(row + 1) * 11 + col + 2] > 9) ? false:true;
   }

   /**
    * Checks the cell and the two above it, which needs row >= 2; placeShips() draws rows from 2
    * up. The column to the right, when present, must hold nothing above 9.
    */
   private boolean fitsVertical(int row, int col) {
      return (this.grid[row * 11 + col] == 0 || this.grid[(row - 1) * 11 + col] == 0 || this.grid[(row - 2) * 11 + col] == 0 || this.grid[row * 11 + col] >= 9 || this.grid[(row - 1) * 11 + col] >= 9 || this.grid[(row - 2) * 11 + col] >= 9 || col + 1 < 11 && (this.grid[row * 11 + col + 1] > 9 || this.grid[(row - 1) * 11 + col + 1] > 9 || this.grid[(row - 2) * 11 + col + 1] > 9)) ? false:true;
   }

   /**
    * Fills upward from row, the same cells fitsVertical() checks.
    */
   private void fillVertical(int row, int col, int value) {
      this.grid[row * 11 + col] = value;
      this.grid[(row - 1) * 11 + col] = value;
      this.grid[(row - 2) * 11 + col] = value;
   }

   private void fillHorizontal(int row, int col, int value) {
      this.grid[row * 11 + col] = value;
      this.grid[row * 11 + col + 1] = value;
      this.grid[row * 11 + col + 2] = value;
   }

   /**
    * Draws a limit of 2 to 6 and tries random cells until that many plain runs or that many
    * special runs are placed, or 100 attempts pass. Each try flips a coin for orientation, then
    * again for a plain run of 3 or 18 versus a special run.
    */
   private void placeShips() {
      int placed = 0;
      int limit = randomInt(2, 6);
      int specials = 0;

      for(int attempts = 0; placed < limit && specials < limit && attempts < 100; ++attempts) {
         int row = randomInt(2, 12);
         int col = randomInt(2, 10);
         // Cells already holding 3 are skipped but still use up an attempt.
         if(this.grid[row * 11 + col] != 3) {
            int specialType;
            if(randomInt(0, 1) == 0) {
               if(this.fitsHorizontal(row, col)) {
                  // Horizontal specials are 12 below row 6 and 13 otherwise, so a run at row 8
                  // gets 12.
                  specialType = row > 6?12:13;
                  if(randomInt(0, 1) == 0) {
                     this.fillHorizontal(row, col, randomInt(0, 1) == 0?3:18);
                     ++placed;
                  } else {
                     this.fillHorizontal(row, col, specialType);
                     specialPlaced = true;
                     ++specials;
                  }
               }
            } else if(this.fitsVertical(row, col)) {
               // Vertical specials are 14 right of column 5 and 15 otherwise.
               specialType = col > 5?14:15;
               if(randomInt(0, 1) == 0) {
                  this.fillVertical(row, col, randomInt(0, 1) == 0?3:18);
                  ++placed;
               } else {
                  this.fillVertical(row, col, specialType);
                  specialPlaced = true;
                  ++specials;
               }
            }
         }
      }

   }

   /**
    * Returns 0 outside 5 rows and 6 columns either side of the centre. Inside, the folded
    * distances grow towards the centre. The cell scores 1 when the weighted squares beat ellipseC
    * times a limit that gets 0 to 49 added per call.
    */
   private int zoneScore(int row, int col, int centerRow, int centerCol) {
      if(Math.abs(row - centerRow) > 5) {
         return 0;
      } else if(Math.abs(col - centerCol) > 6) {
         return 0;
      } else {
         int limit = threshold + randomInt(0, 49);
         // At the centre of layout 0, rowDist 12 folds to 10 and colDist 14 folds to 12, giving
         // 100 + 144 = 244. That beats any limit from 80 to 183, so the cell scores 1. A cell 5
         // rows and 6 columns before the centre gets 4 + 4 = 8 and scores 0.
         int rowDist = 2 + 2 * (row - centerRow + 5);
         int colDist = 2 + 2 * (col - centerCol + 6);
         if(rowDist > 11) {
            rowDist = 22 - rowDist;
         }

         if(colDist > 13) {
            colDist = 26 - colDist;
         }

         return ellipseA * rowDist * rowDist + ellipseB * colDist * colDist > ellipseC * limit?1:0;
      }
   }

   /**
    * Layout 0 has one middle zone. Layouts 1 and 2 have zones at rows 0 and 11 with row 5 empty.
    * Layout 3 has one zone at row 2, and layout 4 has zones at columns 0 and 10. Layout 5 inverts
    * layout 0, and layout 6 uses the three random centres. Every result is 0 or 1.
    */
   private int evaluateCell(int row, int col) {
      switch(layoutType) {
      case 0:
         return this.zoneScore(row, col, 5, 6);
      case 1:
         return row != 5?this.zoneScore(row, col, 0, 6) | this.zoneScore(row, col, 11, 6):0;
      case 2:
         return row != 5?this.zoneScore(row, col, 0, 9) | this.zoneScore(row, col, 11, 9):0;
      case 3:
         return this.zoneScore(row, col, 2, 9);
      case 4:
         return this.zoneScore(row, col, 5, 10) | this.zoneScore(row, col, 5, 0);
      case 5:
         return 1 - this.zoneScore(row, col, 5, 6);
      case 6:
         return this.zoneScore(row, col, p1x, p1y) | this.zoneScore(row, col, p2x, p2y) | this.zoneScore(row, col, p3x, p3y);
      default:
         return 0;
      }
   }

   /**
    * True for a filled cell with no 9 up to two cells away in its row or column; diagonals are not
    * checked, and bounds are tested before each read.
    */
   private boolean isIsolated(int row, int col) {
      return this.grid[row * 11 + col] == 0?false:((col + 1 < 11 && this.grid[row * 11 + col + 1] == 9 || col + 2 < 11 && this.grid[row * 11 + col + 2] == 9 || col - 2 >= 0 && this.grid[row * 11 + col - 2] == 9 || col - 1 >= 0 && this.grid[row * 11 + col - 1] == 9 || row + 1 < 13 && this.grid[(row + 1) * 11 + col] == 9 || row + 2 < 13 && this.grid[(row + 2) * 11 + col] == 9 || row - 2 >= 0 && this.grid[(row - 2) * 11 + col] == 9 || row - 1 >= 0 && this.grid[(row - 1) * 11 + col] == 9)?false:true);
   }

   /**
    * Marks 15 to 22 targets. Each search walks down from a random cell to index 0 for a filled,
    * unmarked, isolated cell, then up from the start. If both walks fail, the method stops with
    * fewer targets.
    */
   private void markTargets() {
      int count = randomInt(0, 7) + 15;
      int bonusCount = 0;

      for(int marked = 0; marked < count; ++marked) {
         int index = randomInt(0, 168);
         int start = index;

         // search downwards for a usable cell, then upwards from the start
         for(; index >= 0; --index) {
            if(this.grid[index] != 9 && this.grid[index] != 0) {
               int row = index / 11;
               if(this.isIsolated(row, index - row * 11)) {
                  break;
               }
            }
         }

         if(index < 0) {
            for(index = start; index < 169; ++index) {
               if(this.grid[index] != 9 && this.grid[index] != 0) {
                  int row = index / 11;
                  if(this.isIsolated(row, index - row * 11)) {
                     break;
                  }
               }
            }

            if(index >= 169) {
               return;
            }
         }

         int type;
         // Type 20 is redrawn once four have been placed, so a board gets at most four.
         do {
            type = this.pickRandomType();
         } while(type == 20 && bonusCount > 3);

         if(type == 20) {
            ++bonusCount;
         }

         this.grid[index] = 9;
         this.items[index] = type + 1;
      }

   }

   /**
    * Inclusive on both ends: randomInt(2, 6) adds 2 to a remainder mod 5.
    */
   static int randomInt(int min, int max) {
      return min + Math.abs(random.nextInt()) % (max - min + 1);
   }

   /**
    * Returns the type whose range (total, total + weight] holds the roll. A roll of 3 passes type
    * 0's range 1 to 2 and returns type 1, and 100 falls in type 20's range 92 to 101. A roll of 0
    * matches no range and yields -1.
    */
   private int pickRandomType() {
      int roll = randomInt(0, 100);
      int total = 0;

      for(int i = 0; i < this.tileWeights.length; ++i) {
         if(roll > total && roll <= total + this.tileWeights[i][1]) {
            return this.tileWeights[i][0];
         }

         total += this.tileWeights[i][1];
      }

      return -1;
   }

   /**
    * Sets the cell and any of its four orthogonal neighbours still holding 1, so targets and
    * earlier tiles stay.
    */
   private void spreadCross(int row, int col, int value) {
      this.grid[row * 11 + col] = value;
      if(row - 1 >= 0 && this.grid[(row - 1) * 11 + col] == 1) {
         this.grid[(row - 1) * 11 + col] = value;
      }

      if(row + 1 < 13 && this.grid[(row + 1) * 11 + col] == 1) {
         this.grid[(row + 1) * 11 + col] = value;
      }

      if(col - 1 >= 0 && this.grid[row * 11 + col - 1] == 1) {
         this.grid[row * 11 + col - 1] = value;
      }

      if(col + 1 < 11 && this.grid[row * 11 + col + 1] == 1) {
         this.grid[row * 11 + col + 1] = value;
      }

   }

   /**
    * Same rule for the cell above and the two diagonal cells below.
    */
   private void spreadSplit(int row, int col, int value) {
      this.grid[row * 11 + col] = value;
      if(row - 1 >= 0 && this.grid[(row - 1) * 11 + col] == 1) {
         this.grid[(row - 1) * 11 + col] = value;
      }

      if(row + 1 < 13) {
         if(col - 1 >= 0 && this.grid[(row + 1) * 11 + col - 1] == 1) {
            this.grid[(row + 1) * 11 + col - 1] = value;
         }

         if(col + 1 < 11 && this.grid[(row + 1) * 11 + col + 1] == 1) {
            this.grid[(row + 1) * 11 + col + 1] = value;
         }
      }

   }

   /**
    * Each cell still at 1 starts a spread with chance 1 in 4; cells changed earlier in the scan
    * are no longer 1 and are passed over.
    */
   private void fillRandomTiles() {
      for(int row = 0; row < 13; ++row) {
         for(int col = 0; col < 11; ++col) {
            if(randomInt(0, 3) == 0 && this.grid[row * 11 + col] == 1) {
               int value = this.tileTypes[randomInt(0, this.tileTypes.length - 1)];
               if(value == 6 && randomInt(0, 2) == 0) {
                  value = randomInt(0, this.tileTypes.length - 1);
               }

               if(randomInt(0, 1) == 0) {
                  this.spreadSplit(row, col, value);
               } else {
                  this.spreadCross(row, col, value);
               }
            }
         }
      }

   }

   /**
    * A row filled in columns 3 to 7 gets 2 at column 7, and an empty row is left alone.
    */
   public void sealRows() {
      for(int row = 0; row < 13; ++row) {
         for(int col = 10; col >= 0; --col) {
            if(this.grid[row * 11 + col] != 0) {
               this.grid[row * 11 + col] = 2;
               this.items[row * 11 + col] = 0;
               break;
            }
         }
      }

   }

   public void generate() {
      // Seeding with the current time gives a new sequence per call, except for two calls in the
      // same millisecond.
      random.setSeed(System.currentTimeMillis());
      layoutType = randomInt(0, 6);
      switch(layoutType) {
      case 0:
         ellipseA = 1;
         ellipseB = 1;
         ellipseC = 1;
         threshold = randomInt(80, 134);
         break;
      case 1:
         ellipseA = 3;
         ellipseB = 2;
         ellipseC = 2;
         threshold = randomInt(85, 134);
         break;
      case 2:
         ellipseA = 3;
         ellipseB = 2;
         ellipseC = 2;
         threshold = randomInt(65, 134);
         break;
      case 3:
         ellipseA = 3;
         ellipseB = 2;
         ellipseC = 2;
         threshold = randomInt(55, 109);
         break;
      case 4:
         ellipseA = 1;
         ellipseB = 1;
         ellipseC = 1;
         threshold = randomInt(65, 114);
         break;
      case 5:
         ellipseA = 1;
         ellipseB = 1;
         ellipseC = 1;
         threshold = randomInt(95, 149);
         break;
      case 6:
         ellipseA = 1;
         ellipseB = 1;
         ellipseC = 1;
         threshold = randomInt(100, 119);
         // pick three centres that are neither too close to nor too far from each other
         int retry = 1;
         // span 12 gives squared-distance bounds of 57 and 86, so each pair of centres must lie
         // about 7.6 to 9.3 cells apart.
         while(retry != 0) {
            p1x = randomInt(0, 10);
            p1y = randomInt(0, 12);
            p2x = randomInt(0, 10);
            p2y = randomInt(0, 12);
            p3x = randomInt(0, 10);
            p3y = randomInt(0, 12);
            int span = 12;
            int maxDist = 3 * span * span / 5;
            int minDist = 2 * span * span / 5;
            int dist12 = (p2x - p1x) * (p2x - p1x) + (p2y - p1y) * (p2y - p1y);
            int dist13 = (p3x - p1x) * (p3x - p1x) + (p3y - p1y) * (p3y - p1y);
            int dist23 = (p3x - p2x) * (p3x - p2x) + (p3y - p2y) * (p3y - p2y);
            if(dist12 > minDist && dist13 > minDist && dist23 > minDist && dist12 < maxDist && dist13 < maxDist && dist23 < maxDist) {
               retry = 0;
            }
         }
         break;
      default:
         break;
      }

      for(int row = 0; row < 13; ++row) {
         for(int col = 0; col < 11; ++col) {
            this.grid[row * 11 + col] = this.evaluateCell(row, col);
         }
      }

      // A draw of 5 to 9 out of 0 to 9 seals rows half the time.
      if((layoutType == 2 || layoutType == 3 || layoutType == 5) && randomInt(0, 9) > 4) {
         this.sealRows();
      }

      this.markTargets();
      this.fillRandomTiles();
      this.placeShips();
      int cell = 28;
      // layoutType is reused here as the attempt counter
      layoutType = 0;

      // The body sets specialPlaced, so this runs at most once. If no special run was laid and
      // cell 28 (row 2, column 6) is not at 1, a random cell becomes a target with item 8 or 13.
      while(!specialPlaced && this.grid[cell] != 1 && layoutType < 254) {
         cell = randomInt(0, 168);
         ++layoutType;
         this.grid[cell] = 9;
         this.items[cell] = 1 + (randomInt(0, 1) == 0?7:12);
         specialPlaced = true;
      }

   }

   /**
    * Both arrays start at zero, meaning empty cells and no items.
    */
   public BoardGenerator() {
      this.grid = new int[169];
      this.items = new int[169];
   }
}
