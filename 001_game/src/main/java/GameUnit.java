/*
 * Models a unit on a grid battle map whose cells are 40 pixels square, with all map queries going
 * through the shared static `world`. `loadUnitData` must run first: it sets `world` and fills the
 * per-type tables that `spawn` and `setLevel` read to build a unit's stats, ranges and ability
 * bits. For movement, `markAttackZone` and `expandReach` fill a byte field with remaining move
 * points, `findPath` climbs `world.pathField` back to the start, and `moveTo` stores the cell path
 * that `update` walks one pixel step per frame. In combat, `attackUnit` lowers the target's
 * `hpPercent` and earns experience, which `tryLevelUp` turns into levels through `setLevel`.
 */
import com.talrator.game.MidpHost;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUnit extends Sprite2
{

    /**
     * Each stat is level * 2 plus the type's base, e.g. level 3 with a base of 5 gives 11. The
     * label index caps at 3 from level 6 up, so type 2 at level 5 reads text 139 + 8 + 2 = 149.
     * Type 9 keeps the label from `setVariant`.
     */
    public final void setLevel( byte level ) {
        this.rank = level;
        int x = level * 2;
        byte type = this.type;
        this.minAttack = x + GameUnit.baseAttack[type][0];
        this.maxAttack = x + GameUnit.baseAttack[type][1];
        this.defense = x + GameUnit.baseDefense[type];
        if ( type != 9 ) {
            int index = level / 2;
            if ( index > 3 )
                index = 3;
            this.label = Screen.getPlainText( 139 + type * 4 + index );
        }
    }

    /**
     * Sets both the logical cell and the pixel position at 40 pixels per cell, so cell (3, 2)
     * lands at pixel (120, 80).
     */
    public final void setCell( int x, int y ) {
        this.cellX = ( short ) x;
        this.cellY = ( short ) y;
        this.posX = ( short ) ( x * 40 );
        this.posY = ( short ) ( y * 40 );
    }

    /**
     * Only drops the unit from `world.units`. `world.sideUnits` and `world.unitCounts` are left
     * untouched.
     */
    public final void removeFromWorld() {
        world.units.removeElement( this );
    }

    public final GameUnit[] findUnitsInRange( int x, int y, byte filter ) {
        return findUnitsInRange( x, y, minRange[ type ], maxRange[ type ], filter );
    }

    /**
     * Scans the bounding box clipped to the map and keeps cells whose Manhattan distance lies in
     * [minDist, maxDist]. Filter 0 gives other alliances' units, plus claimable terrain-8 cells
     * for type 7. Filter 1 gives layer-1 objects, filter 2 gives units of the own alliance, and
     * any other filter gives an empty array. The result is never null.
     */
    public final GameUnit[] findUnitsInRange( int startX, int startY, int minDist, int maxDist, byte filter ) {
        Vector found = new Vector();
        int minX = startX - maxDist;
        if ( minX < 0 ) {
            minX = 0;
        }
        int minY = startY - maxDist;
        if ( minY < 0 ) {
            minY = 0;
        }
        int maxX = startX + maxDist;
        if ( maxX >= world.mapWidth ) {
            maxX = world.mapWidth - 1;
        }
        int maxY = startY + maxDist;
        if ( maxY >= world.mapHeight ) {
            maxY = world.mapHeight - 1;
        }
        for ( int x = minX; x <= maxX; x++ ) {
            for ( int y = minY; y <= maxY; y++ ) {
                int dist = Math.abs( x - startX ) + Math.abs( y - startY );
                if ( dist >= minDist && dist <= maxDist ){
                    GameUnit u = null;
                    switch(filter){
                        case 0:
                            // A unit counts as an enemy when its side maps to a different
                            // `world.sideIds` entry, so two sides that share an id are treated as
                            // allies.
                            if ( ( u = world.unitAt( x, y, ( byte ) 0 ) ) != null ){
                                if ( (world.sideIds[u.side]) == world.sideIds[side] ){
                                    continue;
                                }
                            } else if ( type != 7 || world.terrainAt( x, y ) != 8 ) {
                                continue;
                            } else if ( world.cellValues[ x ][ y ] < world.minCellValue || world.isCellClaimed( x, y, world.sideIds[ side ] ) ){
                                continue;
                            } else {
                                // placeholder target standing for the cell itself
                                u = spawn((byte)0, (byte)0, x, y, false);
                                u.type = -1;
                                u.state = 4;
                            }
                            break;
                        case 1:
                            if((u = world.unitAt( x, y, ( byte ) 1 ))==null){
                                continue;
                            }else{
                                break;
                            }
                        case 2:
                            // Filter 2 can include the caller itself when its own cell lies within
                            // the distance band, which happens only when minDist is 0.
                            if(((u = world.unitAt( x, y, ( byte ) 0 ))==null)|| world.sideIds[ u.side ] != world.sideIds[ side ]){
                                continue;
                            }else{
                                break;
                            }
                        default:
                            continue;
                    }
                    found.addElement( u );
                }
            }
        }
        GameUnit[] result = new GameUnit[ found.size() ];
        found.copyInto( result );
        return result;
    }

    /**
     * The duration is measured in `world.gameTime` units. While it runs, `update` flips `blink`
     * every frame and `draw` shifts the sprite 2 pixels left or right.
     */
    public final void startShake( int i ) {
        shaking = true;
        shakeStart = world.gameTime;
        shakeDuration = i;
    }

    public final void moveTo( int destX, int destY, boolean followPathField ) {
        moveTo( destX, destY, followPathField, false );
    }

    /**
     * With followPathField the path comes from `findPath`, which depends on `world.pathField`
     * already being filled. Otherwise an L-shaped path is built, horizontal first: from (2,5) to
     * (4,3) it gives (2,5), (3,5), (4,5), (4,4), (4,3).
     */
    public final void moveTo( int destX, int destY, boolean followPathField, boolean avoidOccupied ) {
        if ( followPathField ) {
            path = findPath( cellX, cellY, destX, destY );
        } else {
            // When the destination is occupied, the surrounding 3×3 block is scanned column by
            // column, and the first cell that passes the test becomes the new destination. If no
            // cell passes, the original destination stays.
            if ( avoidOccupied && world.unitAt( destX, destY, ( byte ) 0 ) != null ) {
                boolean found = false;
                for ( int nx = destX - 1; nx <= destX + 1; nx++ ) {
                    for ( int ny = destY - 1; ny <= destY + 1; ny++ ) {
                        if ( ( ( nx != destX || ny != destY ) && nx == destX || ny == destY ) && world.unitAt( nx, ny, ( byte ) 0 ) == null ) {
                            destX = nx;
                            destY = ny;
                            found = true;
                            break;
                        }
                    }

                    if ( found )
                        break;
                }

            }
            // Element 0 is always the current cell, which is why `pathIndex` starts at 1 below.
            path = new Vector();
            short[] step = new short[] { cellX, cellY };
            path.addElement( step );
            short pathX = cellX;
            int distX = Math.abs( destX - pathX );
            if ( distX > 0 ) {
                // distX is nonzero here, so this division yields exactly +1 or -1.
                int stepX = ( destX - cellX ) / distX;
                for ( int n = 0; n < distX; n++ ) {
                    pathX += stepX;
                    step = new short[] { pathX, cellY };
                    path.addElement( step );
                }

            }
            short pathY = cellY;
            int distY = Math.abs( destY - pathY );
            if ( distY > 0 ) {
                int stepY = ( destY - cellY ) / distY;
                for ( int n = 0; n < distY; n++ ) {
                    pathY += stepY;
                    step = new short[] { pathX, pathY };
                    path.addElement( step );
                }

            }
        }
        targetX = destX;
        targetY = destY;
        pathIndex = 1;
        state = STATE_WALKING;
        // Animation 1 is the walking animation. `draw` switches to animation 0 for frozen or dead
        // units.
        resources.setAnimation( 1 );
    }

    public final void addStatus( byte flag ) {
        // Flags are bits, so adding a flag that is already set has no further effect.
        // `updateStatus` then rebuilds the bonuses from the flags as they now stand.
        statusFlags |= flag;
        updateStatus();
        if ( flag == 1 )
            ownerId = world.currentSide;
    }

    public final void removeStatus( byte flag ) {
        statusFlags &= ~flag;
        updateStatus();
    }

    public final boolean hasAbility( short ability ) {
        return hasAbility( type, ability );
    }

    private static boolean hasAbility( byte unitType, short ability ) {
        // `loadUnitData` stores each ability as 1 << bit, so a record listing bit 1 makes ability
        // 2 true.
        return ( abilities[ unitType ] & ability ) != 0;
    }

    /**
     * Bonuses are rebuilt from zero on every call, so repeated calls never stack. With flags 1 and
     * 2 both set, attack ends at 0 and defence at -10. `bonusRange` is reset to 0 here as well.
     */
    public final void updateStatus() {
        bonusRange = 0;
        bonusAttack = 0;
        bonusDefense = 0;
        if ( ( statusFlags & 1 ) != 0 ) {
            bonusAttack += -10;
            bonusDefense += -10;
        }
        if ( ( statusFlags & 2 ) != 0 )
            bonusAttack += 10;
    }

    private int totalStats() {
        return minAttack + maxAttack + defense;
    }

    /**
     * The multiplication runs before the division. Stats of 11 + 13 + 9 = 33 need 33 * 200 / 3 =
     * 2200 experience.
     */
    public final int experienceToLevel() {
        return totalStats() * 100 * 2 / 3;
    }

    /**
     * Off-map cells cost 10000 and enemy-held cells 1000. For smaller move budgets, `expandReach`
     * gets a negative remainder and does not enter those cells.
     */
    private static int getMoveCost( int x, int y, byte type, byte side ) {
        if ( ( x < 0 ) || ( y < 0 ) || ( x >= world.mapWidth ) || ( y >= world.mapHeight ) )
            return 10000;
        GameUnit unit = world.unitAt( x, y, ( byte ) 0 );
        if ( ( unit != null ) && (world.sideIds[unit.side]) != world.sideIds[side] )
            return 1000;
        byte terrain = world.terrainAt( x, y );
        // Type 11 never consults the ability bits: terrain 4 blocks it, and every other terrain
        // uses the table cost. Units with ability 1 pay 1 on any reachable cell. Units with
        // ability 2 pay 1 only on terrain 5.
        if ( type == 11 ) {
            if ( terrain == 4 )
                return 1000;
        } else if ( hasAbility( type, ( short ) 1 ) ) {
            return 1;
        }
        else if ( hasAbility( type, ( short ) 2 ) && terrain == 5 )
            return 1;
        return BattleView.terrainCosts[ terrain ];
    }

    private int getDamageBonus( GameUnit enemy, int x, int y ) {
        // The status bonus comes first. For example, a unit with ability 2 on terrain 5 whose cell
        // value is 34 adds 10 + 25 to it.
        int dmg = bonusAttack;
        if ( enemy != null ) {
            if ( hasAbility( ( short ) 64 ) && enemy.hasAbility( ( short ) 1 ) )
                dmg += 15;
            if ( type == 4 && enemy.type == 10 )
                dmg += 15;
        }
        if ( hasAbility( ( short ) 2 ) && world.terrainAt( x, y ) == 5 )
            dmg += 10;
        if ( world.cellValues[ x ][ y ] == 34 )
            dmg += 25;
        return dmg;
    }

    private int getDefenseBonus( int x, int y ) {
        byte background = world.terrainAt(x, y);
        // Terrain defence comes from `BattleView.terrainDefenses`, indexed by the terrain id at
        // the cell.
        int bonusDef = bonusDefense + BattleView.terrainDefenses[background];
        if(hasAbility((short)2)&&background==5){
            bonusDef += 15;
        }
        if(world.cellValues[x][y]==34){
            bonusDef += 15;
        }
        return bonusDef;
    }

    public final int getTerrainDefense( GameUnit other) {
        // Always uses this unit's current cell, whatever unit is passed in.
        return getDefenseBonus(cellX, cellY);
    }

    public final int getDamageAgainst(GameUnit other) {
        return getDamageBonus(other, cellX, cellY);
    }

    /**
     * Scores the unit as if it stood at (x, y): stats 33 plus bonuses 10 and 5 at 50 health give
     * 48 * 50 / 100 = 24.
     */
    public final int calculateDamage( int x, int y, GameUnit other) {
        return (minAttack+maxAttack+defense+getDamageBonus(other, x, y)+getDefenseBonus(x, y))*hpPercent/100;
    }

    public final int attackUnit( GameUnit other ) {
        // A `GameCanvas.randomBetween(minAttack, maxAttack)` roll plus attack bonuses, minus the
        // target's defence and terrain defence, scaled by the attacker's health. For example (12 +
        // 5 - (4 + 3)) * 80 / 100 = 8.
        int dmg = ( GameCanvas.randomBetween( minAttack, maxAttack ) + getDamageAgainst( other ) - ( other.defense + other.getTerrainDefense( this ) ) ) * hpPercent / 100;
        // Damage is clamped to between 0 and the target's remaining health, so this step never
        // drives `hpPercent` below 0.
        if ( dmg < 0 ) {
            dmg = 0;
        } else if ( dmg > other.hpPercent ) {
            dmg = other.hpPercent;
        }
        other.hpPercent -= dmg;
        // Experience grows by the target's total stats times the damage dealt: a target with stats
        // 20 that takes 8 damage gives 160.
        experience += other.totalStats() * dmg;
        return dmg;
    }

    public final void setVariant( int newVariant ) {
        this.variant = ( byte ) newVariant;
        // Text ids start at 93, so variant 1 reads text 94. `spawn` calls this for type 9 with
        // side level minus 1.
        this.label = Screen.getPlainText( 93 + newVariant );
    }

    /**
     * Rank stops rising at 9, and each call gains at most one level. Surplus experience carries
     * over, so 3000 experience against a need of 2200 leaves 800. The next need is then larger,
     * because `setLevel` raised the stats.
     */
    public final boolean tryLevelUp() {
        if ( rank < 9) {
            int needed = experienceToLevel();
            if ( experience >= needed ) {
                experience -= needed;
                setLevel( ( byte ) ( rank + 1 ) );
                return true;
            }
        }
        return false;
    }

    public final void markAttackZone( byte[][] zone ) {
        short cx = cellX;
        short cy = cellY;
        byte unitType = type;
        // The budget is the type's move points plus `bonusRange`. A direction of -1 lets
        // `expandReach` leave the start cell in all four directions.
        byte range = movePoints[unitType];
        short bonusRange = this.bonusRange;
        byte side = this.side;
        expandReach( zone, cx, cy, range + bonusRange, -1, unitType, side, false );
    }

    // Builds the path backwards: from the end cell it steps to the neighbour with the
    // highest path-field value until the start cell is reached.
    public final Vector findPath( int startX, int startY, int endX, int endY ) {
        // The end cell is appended last, after the recursion returns the path from the start to
        // the chosen neighbour.
        short[] c = new short[]{ ( short ) endX, ( short ) endY };
        byte axisUp = 0;
        byte axisDown = 0;
        byte axisLeft = 0;
        byte axisRight = 0;
        // This is where the recursion stops: the path reduces to the start cell alone. It is
        // reached only if the values in `world.pathField` rise strictly toward the start, as a
        // field spread outward from the start by `expandReach` does.
        if ( startX == endX && startY == endY ) {
            Vector v = new Vector();
            v.addElement( c );
            return v;
        }
        // Neighbours outside the map keep the value 0, so they are chosen only when every in-map
        // neighbour also holds 0 or less.
        if ( endY > 0 ) {
            axisUp = world.pathField[ endX ][ endY - 1 ];
        }
        if ( endY < world.mapHeight - 1 ) {
            axisDown = world.pathField[ endX ][ endY + 1 ];
        }
        if ( endX > 0 ) {
            axisLeft = world.pathField[ endX - 1 ][ endY ];
        }
        if ( endX < world.mapWidth - 1 ) {
            axisRight = world.pathField[ endX + 1 ][ endY ];
        }
        int max = Math.max(Math.max( axisUp, axisDown ), Math.max( axisLeft, axisRight ));
        Vector v = null;
        // Ties are broken in the order up, down, left, right. `max` always equals one of the four
        // values, so one branch always runs.
        if ( max == axisUp ) {
            endY--;
            v = findPath( startX, startY, endX, endY );
        } else if ( max == axisDown ) {
            endY++;
            v = findPath( startX, startY, endX, endY );
        } else if ( max == axisLeft ) {
            endX--;
            v = findPath( startX, startY, endX, endY );
        } else if ( max == axisRight ) {
            endX++;
            v = findPath( startX, startY, endX, endY );
        }
        // The result runs from start to end and includes both, which matches `moveTo` starting at
        // `pathIndex` 1.
        v.addElement( c );
        return v;
    }

    // Marks every cell within this unit's attack range of the given cell with 127.
    public final void markRange( byte[][] field, int startX, int startY ) {
        byte min = minRange[ type ];
        byte max = maxRange[ type ];
        int minX = startX - max;
        if ( minX < 0 ) {
            minX = 0;
        }
        int minY = startY - max;
        if ( minY < 0 ) {
            minY = 0;
        }
        int maxX = startX + max;
        if ( maxX >= world.mapWidth ) {
            maxX = world.mapWidth - 1;
        }
        int maxY = startY + max;
        if ( maxY >= world.mapHeight ) {
            maxY = world.mapHeight - 1;
        }
        for ( int x = minX; x <= maxX; x++ ) {
            for ( int y = minY; y <= maxY; y++ ) {
                int dist = Math.abs( x - startX ) + Math.abs( y - startY );
                if ( dist < min || dist > max ) {
                    continue;
                }
                // Only cells at 0 or below are overwritten, so cells holding positive move points
                // keep their values. With min 1 and max 2 from (5,5), cells at distances 1 and 2
                // are marked while (5,5) itself is not.
                if ( field[ x ][ y ] <= 0 ) {
                    field[ x ][ y ] = 127;
                }
            }
        }
    }

    public final void markThreatZone( byte[][] field ) {
        // Units with ability 512 threaten only the cells within range of where they stand. All
        // other units first spread their movement, then project their attack range from every
        // reachable cell.
        if ( hasAbility( ( short ) 512 ) ) {
            markRange( field, cellX, cellY );
            return;
        }
        markAttackZone( field );
        for ( int x = 0; x < world.mapWidth; x++ ){
            for ( int y = 0; y < world.mapHeight; y++ ) {
                int value = field[ x ][ y ];
                // Skipping 127 keeps cells marked during this scan from seeding further ranges, so
                // the threat reaches one attack range past movement and no further.
                if ( value > 0 && value != 127 ) {
                    markRange( field, x, y );
                }
            }
        }
    }

    // Spreads the remaining movement points over the field; with stopAtFree set it
    // reports as soon as an unoccupied cell is reached.
    public static boolean expandReach( byte[][] field, int x, int y, int distance, int direction, byte type, byte side, boolean stopAtFree ) {
        byte[] column = field[ x ];
        // A cell is expanded only when this arrival brings more points than the value already
        // stored, so each cell ends up holding its best remaining budget and repeat visits are cut
        // off.
        if ( distance > column[ y ] ) {
            column[ y ] = ( byte ) distance;
            // The start cell is tested too, so a free start cell returns true at once.
            if ( stopAtFree && world.unitAt( x, y, ( byte ) 0 ) == null )
                return true;
            // Direction names the move that would lead back to the caller: going up passes 2, and
            // the child then skips going down. Going left passes 8, and the child skips going
            // right.
            if ( direction != 1 ) {
                y--;
                // The entered cell's cost is paid on entry: a budget of 5 stepping onto terrain of
                // cost 2 leaves 3. Off-map neighbours cost 10000, so the field is never indexed
                // outside the map for smaller budgets.
                int remaining = distance - getMoveCost( x, y, type, side );
                if ( remaining >= 0 ) {
                    boolean reached = expandReach( field, x, y, remaining, 2, type, side, stopAtFree );
                    if ( stopAtFree && reached )
                        return true;
                }
                // The coordinate is restored so the next direction starts from the same cell.
                y++;
            }
            if ( direction != 2 ) {
                y++;
                int remaining = distance - getMoveCost( x, y, type, side );
                if ( remaining >= 0 ) {
                    boolean reached = expandReach( field, x, y, remaining, 1, type, side, stopAtFree );
                    if ( stopAtFree && reached )
                        return true;
                }
                y--;
            }
            if ( direction != 4 ) {
                x--;
                int remaining = distance - getMoveCost( x, y, type, side );
                if ( remaining >= 0 ) {
                    boolean reached = expandReach( field, x, y, remaining, 8, type, side, stopAtFree );
                    if ( stopAtFree && reached )
                        return true;
                }
                x++;
            }
            if ( direction != 8 ) {
                x++;
                int remaining = distance - getMoveCost( x, y, type, side );
                if ( remaining >= 0 ) {
                    boolean reached = expandReach( field, x, y, remaining, 4, type, side, stopAtFree );
                    if ( stopAtFree && reached )
                        return true;
                }
                x--;
            }
        }
        return false;
    }

    /**
     * Fills the result with units in state 3, taken from the first `world.unitCounts[side]` slots
     * of `world.sideUnits[world.currentSide]`. The remaining 1 + `world.extraCount` slots get
     * fresh units of types 0, 1, 2 and so on, which are not added to `world.units`. With 2 such
     * units and `extraCount` 3, the array holds those two, then types 0 to 3.
     */
    public static GameUnit[] collectUnits( byte side )
    {
        GameUnit fallen[] = new GameUnit[(int)world.unitCounts[side]];
        int count = 0;
        for(int i=0; i<world.unitCounts[side]; i++){
            if(world.sideUnits[world.currentSide][i]!=null&&world.sideUnits[world.currentSide][i].state==3){
                fallen[count] = world.sideUnits[world.currentSide][i];
            count++;
            }
        }
        GameUnit result[] = new GameUnit[1+world.extraCount+count];
        for(byte index=0; index<result.length; index++){
            if(index<count){
                result[index] = fallen[index];
            }else{
                result[index] = spawn((byte)(index-count), side, 0, 0, false);
            }
        }
        return result;
    }

    public final void die() {
        // The unit stays in `world.units`. State 2 only changes how it is drawn.
        state = 2;
        GameUnit nearby = world.unitAt(cellX, cellY, (byte)1);
        if(nearby!=null){
            nearby.removeFromWorld();
        }
        // Ability 256 gives status 2 (+10 attack) to allied units 1 or 2 cells away, and the
        // distance band of 1 to 2 excludes the dying unit itself.
        if(hasAbility((short)256)){
            GameUnit allies[] = findUnitsInRange(cellX, cellY, 1, 2, (byte)2);
            for(int i=0; i<allies.length; i++){
                allies[i].addStatus((byte)2);
                world.spawnEffect(world.dustEffect, allies[i].posX, allies[i].posY, 0, 0, 1, 50);
            }
        }
        world.lastDead = this;
    }

    public final boolean canAttackCell( int startX, int startY ) {
        // True only for a live unit that is not a placeholder, has a minimum range of 1, and
        // stands orthogonally next to the cell.
        return state!=4&&hpPercent>0&&(Math.abs(cellX-startX)+Math.abs(cellY-startY))==1&&minRange[type]==1;
    }

    @Override
    public final void draw( Graphics g, int offX, int offY ) {
        draw( g, offX, offY, false );
    }

    public final void draw( Graphics g, int offX, int offY, boolean frozen ) {
        if ( state != 4 ) {
            if(shaking){
                // While shaking, the x offset alternates between -2 and +2 as `update` toggles
                // `blink`.
                super.draw( g, (blink?-2:2) + offX, GameCanvas.nextRandom() % 1 + offY );
            }else if( !frozen && state != 2 ) {
                // Only types below 12 get a resource manager in the constructor, so types 12 and
                // up are drawn through `Sprite2`.
                if( type >= 12 ) {
                    try {
                        super.draw( g, offX, offY );
                    }catch(Exception e){
                        System.out.println( "这里出问题了 GameUnit 996" );
                    }
                } else {
                    resources.update();
                    // The offset (20, 26) matches `anchorX` and `anchorY`, which places the
                    // animation's anchor inside the 40-pixel cell.
                    resources.draw( g, posX + offX + 20, posY + offY + 26 );
                }
            } else {
                // Frozen or dead units are drawn on animation 0 without advancing it.
                resources.setAnimation( 0 );
                resources.draw( g, posX + offX + 20, posY + offY + 26 );
            }
            // The side icon is aligned to the bottom-right corner of the cell.
            g.drawImage(icon, posX + offX + 40 - icon.getWidth(), posY + offY + 40 - icon.getHeight(), 0);
        }
    }

    public final void drawHealth( Graphics g, int offX, int offY ) {
        int x = posX + offX;
        int y = posY + offY;
        // Health text is hidden for state-3 units and for units at full health.
        if ( state != 3 && hpPercent < 100 ) {
            GameCanvas.drawGlyphText( g, "" + hpPercent, x, y + frameHeight - 7, 0 );
        }
    }

    @Override
    public final void update() {
        if (shaking) {
            if (world.gameTime- shakeStart>= shakeDuration) {
                shaking = false;
            } else {
                blink = !blink;
            }
        }
        if ( state == STATE_WALKING ) {
            // Walking ends once every path element has been reached. The cell is recomputed from
            // the pixel position and the path is dropped.
            if ( pathIndex >= path.size() ) {
                state = STATE_WAITING;
                cellX = ( short ) ( posX / 40 );
                cellY = ( short ) ( posY / 40 );
                path = null;
                pathIndex = 0;
            } else {
                // At each cell boundary, the unit in `target` is sent to this unit's current cell,
                // so it trails one cell behind.
                if ( target != null &&  posX % 40 == 0 && posY % 40 == 0 ) {
                    target.moveTo( cellX, cellY, false );
                }
                short[] point = ( short[] ) path.elementAt( pathIndex );
                int nextX = point[ 0 ] * 40;
                int nextY = point[ 1 ] * 40;

                Sprite2 trailEffect = null;
                if ( target == null ) {
                    effectTimer++;
                    // With `moveSpeed` 10 the threshold is 40 / 10 / 2 = 2, so a smoke puff
                    // appears every second frame when the unit has no `target`.
                    if ( effectTimer >= ( 40 / moveSpeed / 2 ) ) {
                        trailEffect = world.spawnEffect(world.smokeEffect, this.posX, this.posY, 0, 0, 1, GameCanvas.randomBetween(1, 4)*50 );
                        effectTimer = 0;
                    }
                }
                // The unit moves along only one axis per frame, x before y. Each puff is placed on
                // the side the unit is leaving.
                if ( nextX < posX ) {
                    posX -= moveSpeed;
                    if( trailEffect != null ) {
                        trailEffect.setPosition( posX + frameWidth, posY + frameHeight - trailEffect.frameHeight );
                    }
                } else if ( nextX > posX ) {
                    posX += moveSpeed;
                    if( trailEffect != null ) {
                        trailEffect.setPosition( posX - trailEffect.frameWidth, posY + frameHeight - trailEffect.frameHeight );
                    }
                } else if ( nextY < posY ) {
                    posY -= moveSpeed;
                    if( trailEffect != null ) {
                        trailEffect.setPosition( posX + ( frameWidth - trailEffect.frameWidth ) / 2, posY + frameHeight );
                    }
                } else if ( nextY > posY ) {
                    posY += moveSpeed;
                    if( trailEffect != null ) {
                        trailEffect.setPosition( posX + ( frameWidth - trailEffect.frameWidth ) / 2, posY - trailEffect.frameHeight );
                    }
                }

                // The exact equality test needs `moveSpeed` to divide 40: at 10, a cell takes four
                // frames.
                if ( posX == nextX && posY == nextY ) {
                    cellX = point[ 0 ];
                    cellY = point[ 1 ];
                    pathIndex++;
                }
            }
            // The pixel position is pushed to `Sprite2` every walking frame, so the drawn sprite
            // follows `posX` and `posY`.
            super.setPosition( posX, posY );
            resources.update();
            nextFrame();
        } else {
            // Idle units advance one frame every 200 game-time units rather than every update.
            if ( state == STATE_WAITING && world.gameTime - lastUpdate >= 200L ) {
                nextFrame();
                lastUpdate = world.gameTime;
            }
        }
    }

    /**
     * `world` must already be set, because the superclass call reads `world.spriteFor`.
     */
    private GameUnit( byte unitType, byte sideLevel, int startX, int startY, boolean addToWorld ) {
        // 父类初始化 BattleView world
        super( world.spriteFor( sideLevel, unitType ) );
        blink = true;
        variant = 0;

        this.sideLevel = sideLevel;

        if ( unitType < 12 ) {
            if ( unitType != 9 ) {
                resources = new ResourceManager("/action/r" + unitType + ".sprite", "/action/r" + unitType + ".png");
            }
            else {
                // Type 9 loads graphics chosen by side level, e.g. level 2 gives "r91".
                resources = new ResourceManager("/action/r" + unitType + "" + ( sideLevel - 1 ) +".sprite", "/action/r" + unitType + "" + ( sideLevel - 1 ) + ".png" );
            }
            resources.setActive( true );
            try {
                // Icons are numbered from 0, so side level 1 loads icon0.png.
                icon = Image.createImage("/pic/icon" + ( sideLevel-1 ) +".png");
            }catch (IOException e){
                e.printStackTrace();
            }
        }
        // `type` is set before `setLevel`, because `setLevel` reads it to pick the base stats and
        // label.
        type = unitType;
        state = STATE_WAITING;
        cellX = ( short ) startX;
        cellY = ( short ) startY;
        setPosition( startX * 40, startY * 40 );
        setLevel( ( byte ) 0 );
        // 向 world 中活着的 units 列表中添加自己
        if ( addToWorld ) {
            world.units.addElement( this );
        }
    }
    public static final int anchorX = 20, anchorY = 26;
    public static BattleView world;
    /**
     * Indexes every per-type table. The placeholder targets from `findUnitsInRange` set it to -1.
     */
    public byte type;
    /**
     * 0 is waiting and 1 walking. `die` sets 2, `collectUnits` and `drawHealth` single out 3, and
     * 4 marks a placeholder that is never drawn.
     */
    public byte state;
    public boolean shaking;
    /**
     * The unit that `update` sends after this one while it walks.
     */
    public GameUnit target;
    public int effectTimer;
    public short cellX;
    public short cellY;
    public int targetX;
    public int targetY;
    public long shakeStart;
    public int shakeDuration;
    public short pathIndex;
    public long lastUpdate;
    ResourceManager resources;
    /**
     * Holds short[2] cells from the current cell to the destination. `update` sets it to null when
     * the walk ends.
     */
    public Vector path;
    public boolean blink;
    public int cost;
    private static final int STATE_WAITING = 0;
    private static final int STATE_WALKING = 1;
    public String label;
    public short rank;
    public byte facing;
    public byte ownerId;
    public byte side;
    public int experience;
    /**
     * Bit 1 gives -10 attack and defence and records `ownerId`. Bit 2 gives +10 attack.
     */
    public byte statusFlags;
    public short bonusRange;
    public short bonusAttack;
    public short bonusDefense;
    public byte[][] attackPattern;
    public int minAttack;
    public int maxAttack;
    public int defense;
    /**
     * Health from 0 to 100. It also scales this unit's damage, so a unit at 50 deals half.
     */
    public int hpPercent;
    public static byte sightRange = 20;
    public static byte cellSize = 10;
    public static byte moveSpeed = 10;
    public int slotIndex;
    public int bonus;
    byte sideLevel;
    public static byte[] movePoints;
    public byte variant;
    Image icon;

    /**
     * Must run before any spawn, since it sets `world` and fills the per-type tables. Each of the
     * 12 records holds: move points, minimum and maximum attack base, defence base, max range, min
     * range, a short cost, a pattern-pair count and its pairs, then an ability-bit count and its
     * bit numbers.
     */
    public static void loadUnitData( BattleView battleview ) throws Exception {
        world = battleview;
        DataInputStream datainputstream = new DataInputStream( MidpHost.openResource( "/pic/units.bin" ) );
        // The resource must hold at least 12 records. A short read makes `readByte` throw, and the
        // exception is passed to the caller.
        for ( int ui = 0 ; ui < 12; ui ++ ) {
            GameUnit.movePoints[ ui ] = datainputstream.readByte();
            GameUnit.baseAttack[ ui ][ 0 ] = datainputstream.readByte();
            GameUnit.baseAttack[ ui ][ 1 ] = datainputstream.readByte();
            GameUnit.baseDefense[ ui ] = datainputstream.readByte();
            GameUnit.maxRange[ ui ] = datainputstream.readByte();
            GameUnit.minRange[ ui ] = datainputstream.readByte();
            GameUnit.baseCost[ ui ] = datainputstream.readShort();
            byte count = datainputstream.readByte();
            // A fresh array is made for each record, so each type gets its own list of pattern
            // pairs.
            GameUnit.attackPatterns[ ui ] = new byte[ count ][ 2 ];
            for ( int cposn = 0; cposn < count; cposn ++ ) {
                GameUnit.attackPatterns[ ui ][ cposn ][ 0 ] = datainputstream.readByte();
                GameUnit.attackPatterns[ ui ][ cposn ][ 1 ] = datainputstream.readByte();
            }
            count = datainputstream.readByte();
            for ( int ui1 = 0; ui1 < count; ui1++ ) {
                byte bit = datainputstream.readByte();
                // Bits are ORed into a static table that is never cleared, so a second load adds
                // bits to those already set and never removes any.
                abilities[ui] = ( short ) ( abilities[ui] | 1 << bit );
            }

        }
        datainputstream.close();
    }

    public static GameUnit spawn( byte unit_id, byte side, int startX, int startY ) {
        return spawn( unit_id, side, startX, startY, true );
    }

    public static GameUnit spawn( byte unit_id, byte side, int startX, int startY, boolean addToWorld ) {
        // `side` indexes `world.sideLevels`, which picks the sprite, the graphics and the icon
        // level.
        GameUnit gameunit = new GameUnit( unit_id, world.sideLevels[ side ], startX, startY, addToWorld );
        gameunit.type = unit_id;
        gameunit.side = side;
        gameunit.hpPercent = 100;
        gameunit.attackPattern = attackPatterns[ unit_id ];
        gameunit.cost = baseCost[ unit_id ];
        // Type 9 units are also registered in the next free slot of `world.sideUnits` for their
        // side. Their label is then replaced through `setVariant`.
        if ( unit_id == 9 ) {
            gameunit.setVariant( world.sideLevels[ side ] - 1 );
            gameunit.slotIndex = world.unitCounts[ side ];
            world.sideUnits[ side ][ gameunit.slotIndex ] = gameunit;
            world.unitCounts[ side ]++;
        }
        return gameunit;
    }

    public static byte[][] baseAttack = new byte[12][2];
    public static byte[] baseDefense = new byte[12];
    public static byte[] maxRange;
    public static byte[] minRange;
    public static byte[][][] attackPatterns = new byte[12][][];
    public static short[] baseCost = new short[12];
    public static final short[] abilities = new short[12];

    static {
        // Every per-type table holds 12 entries, one for each record that `loadUnitData` reads.
        maxRange = new byte[12];
        minRange = new byte[12];
        movePoints = new byte[12];
    }


}
