/*
 * Runs a fighter that on each frame picks the nearest living Monster with flag 8, walks toward the
 * hero's anchor when none is found, and otherwise picks an attack, state 3 or state 21 by range
 * and chance rolls. handleAction first settles a mode and a direction, applies push and
 * frame-shift movement, and then lets the current state move on once its animation ends. Combat
 * values live in stats, filled by init and recalcStats from Dungeon tables and read by
 * computeDamage, canHit and receiveHit. onEvent applies hits, effects, shakes and flashes, and
 * save and load persist bonus and the held item.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class PlayerBehavior extends Actor {
    private static Entity2 nearestTarget;
    /**
     * Static instance read by refillHealth, which needs it assigned first.
     */
    public static PlayerBehavior current;
    /**
     * Per-frame decision: 1 leads to state 3, 2 to attack state 6, 3 to state 21, and 0 to none.
     * It is reset each frame, and each assignment keeps an earlier non-zero value, so the first
     * choice wins.
     */
    private byte mode;
    /**
     * Set to 1 by a frame whose shift is 6; it gates frame-shift movement.
     */
    private int moveCounter = 0;
    private Actor[] hitEnemies;
    /**
     * Frames left before an attack may be chosen again; refilled from stats[14] when state 6 ends.
     */
    private int cooldown;
    /**
     * Last horizontal facing, 0 or 1, used for frame-shift movement.
     */
    private short facing;
    /**
     * Direction toward the target along its larger axis gap, applied when a state ends.
     */
    private short direction;
    public Item item;

    /**
     * Copies attributes 20 to 24 into stats 15, 16, 13, 12 and 14. handleAction reads stats[13] as
     * attack range, stats[12] as attack chance, stats[14] as cooldown, stats[15] as the range for
     * state 21 and stats[16] as its chance. Dungeon.initStats runs only when attributes[17] is 1.
     */
    public final void init() {
        setState((short) 22);
        setFacing(spawnFacing);
        setAnimation(spawnAnimation, attributes[15]);
        stats = new int[17];
        bonus = new short[17];
        if (attributes[17] == 1) {
            Dungeon.initStats(this);
        }
        resetPosition();
        stats[13] = attributes[22];
        stats[12] = attributes[23];
        stats[14] = attributes[24];
        stats[15] = attributes[20];
        facing = attributes[15];
        stats[16] = attributes[21];
    }

    public final void resetPosition() {
        setState((short) 22);
        setFacing(spawnFacing);
        setAnimation(spawnAnimation, attributes[15]);
    }

    /**
     * Reads Dungeon table 0 at level stats[9] and scales each value by attributes[19] tenths with
     * integer division. For example, attributes[19] 15 and a value of 40 give stats[1] = 400 +
     * 40*15/10 = 460.
     */
    public final void recalcStats() {
        short _attr = attributes[19];
        short _str = Dungeon.getStat(0, stats[9], 2);
        stats[1] = 400 + _str * _attr / 10;
        // Keeps current health at or below the new maximum.
        if (stats[2] > stats[1]) stats[2] = stats[1];
        short _atk = Dungeon.getStat(0, stats[9], 0);
        stats[5] = _atk * _attr / 10;
        short _def = Dungeon.getStat(0, stats[9], 1);
        stats[6] = _def * _attr / 10;
        short _agi = Dungeon.getStat(0, stats[9], 4);
        stats[8] = _agi * _attr / 10;
        short _luck = Dungeon.getStat(0, stats[9], 5);
        stats[7] = _luck * _attr / 10;
        // Replaces the stats[14] that init copied from attributes[24] with bonus[14].
        stats[14] = bonus[14];
    }

    public static void refillHealth() {
        current.stats[2] = current.stats[1];
    }

    public final void addExperience(int _exp) {
        // The stats[14] percentage is added first, so 100 experience with stats[14] at 20 stores
        // 120.
        stats[10] += _exp + _exp * stats[14] / 100;
        // consume experience level by level, capped at level 40
        int _newLevel;
        if (stats[0] < 0) {
            _newLevel = -1;
        } else {
            int _level = stats[9];
            if (_level < 40) {
                // Each level costs 70% of table column 6 for that level. With a value of 200 the
                // step is 140, so 300 stored at level 5 leaves 160 and then checks level 6's cost.
                while (stats[10] >= Dungeon.getStat(stats[0], _level, 6) * 7 / 10) {
                    stats[10] -= Dungeon.getStat(stats[0], _level, 6) * 7 / 10;
                    if (++_level >= 40) {
                        break;
                    }
                }
                _newLevel = _level;
            } else {
                _newLevel = -1;
            }
        }
        // With a negative stats[0] or a level already at 40, experience is pinned to the level 39
        // cost.
        if (_newLevel == -1) {
            stats[10] = Dungeon.getStat(stats[0], 39, 6) * 7 / 10;
        }
        // levelUp runs only for a real gain that stays below 40.
        if (_newLevel <= stats[9] || _newLevel >= 40) return;
        Dungeon.levelUp(this, _newLevel);
    }

    /**
     * Runs once per frame with the current state id as _state. The cooldown still counts down while
     * flag 16 is unset, but no targeting or state change happens then.
     */
    public final boolean handleAction(short _state) {
        if (cooldown > 0) cooldown--;
        if (!hasFlag(16)) return false;
        Entity2 _target = null;
        int _bestDist = 0;
        int _count = Game.entities.length;
        // The first match is taken as is, and a later one replaces it only when strictly closer,
        // so ties keep the earlier entity.
        for (int _j = 0; _j < _count; _j++) {
            Entity2 _entity;
            if (!((_entity = Game.getEntity(_j)) instanceof Monster)) continue;
            if (!_entity.isAlive() || !_entity.hasFlag(8)) continue;
            if (_target == null) {
                _bestDist = MathUtil.distance(this, _entity);
                _target = _entity;
            }
            if (_target != _entity) {
                if (MathUtil.distance(this, _entity) >= _bestDist) continue;
                _target = _entity;
                _bestDist = MathUtil.distance(this, _entity);
                continue;
            }
            _bestDist = MathUtil.distance(this, _entity);
        }
        nearestTarget = _target;
        mode = 0;
        if (nearestTarget == null) {
            // With no target it walks toward Hero.anchor[0] and the hero's attributes[9] unless
            // already there.
            if (attributes[9] != Hero.instance.attributes[9] || attributes[8] != Hero.anchor[0]) {
                moveTo(Hero.anchor[0], Hero.instance.attributes[9], Hero.anchor[2], (short) 2, false, nearestTarget);
            }
        } else {
            short _tx = nearestTarget.attributes[8];
            short _ty = nearestTarget.attributes[9];
            int _dx = Math.abs(_tx - attributes[8]);
            int _dy = Math.abs(_ty - attributes[9]);
            // The larger axis gap picks the direction, and ties go horizontal. From (10,10) to
            // (40,20), dx 30 beats dy 10, and direction is 1 because the target's attributes[8] is
            // larger.
            if (_dx >= _dy) {
                if (attributes[8] < _tx) {
                    direction = 1;
                } else {
                    direction = 0;
                }
            } else if (attributes[9] < _ty) {
                direction = 3;
            } else {
                direction = 2;
            }
            int _dist = MathUtil.distance(_dx, _dy);
            // An attack needs the cooldown at zero, a distance under stats[13] and a passing
            // stats[12] roll. Otherwise a target closer than stats[15] forces mode 3 with
            // direction 0 when under 32, or allows mode 3 on a stats[16] roll. Anything else falls
            // back to mode 1.
            if (cooldown <= 0 && MathUtil.distance(this, nearestTarget) < stats[13] && MathUtil.chance(stats[12])) {
                attackTimer = 0;
                if (attackTimer >= 0) {
                    mode = mode != 0 ? mode : 2;
                }
            } else {
                if (_dist < stats[15]) {
                    if (_dist < 32) {
                        direction = 0;
                        mode = mode != 0 ? mode : 3;
                    } else if (MathUtil.chance(stats[16])) {
                        mode = mode != 0 ? mode : 3;
                    }
                }
                mode = mode != 0 ? mode : 1;
            }
        }
        short _facingDir;
        // facing only takes horizontal directions, so it keeps the last of 0 or 1 while the actor
        // faces vertically.
        if ((_facingDir = attributes[15]) == 0 || _facingDir == 1) {
            facing = _facingDir;
        }
        // pushX acts only while facing horizontally and pushY only while facing vertically; a
        // negative push moves its size the opposite way.
        if (Math.abs(pushX) > 0 && (_facingDir == 0 || _facingDir == 1)) {
            if (pushX > 0) {
                move(attributes[15], pushX);
            } else if (pushX < 0) {
                move((short) Entity2.oppositeDirection(attributes[15]), -pushX);
            }
        }
        if (Math.abs(pushY) > 0 && (_facingDir == 2 || _facingDir == 3)) {
            if (pushY > 0) {
                move(attributes[15], pushY);
            } else if (pushY < 0) {
                move((short) Entity2.oppositeDirection(attributes[15]), -pushY);
            }
        }
        int _velocity;
        // A shift-6 frame with the counter at 0 does not move but sets the counter to 1. The next
        // non-zero shift moves along facing and clears it, and any shift of 6 sets it again.
        if ((_velocity = getMap().getFrameShift(attributes[7], frameState[0])) != 0 && moveCounter == 1) {
            moveCounter = 0;
            if (_velocity > 0) {
                move(facing, _velocity);
            } else if (_velocity < 0) {
                move((short) Entity2.oppositeDirection(facing), -_velocity);
            }
        }
        if (_velocity == 6) {
            moveCounter++;
        }
        // State 20 does not advance its animation here.
        if (_state != 20) {
            updateAnimation();
        }
        switch (_state) {
            case 6: { 
                // When state 6 ends it refills the cooldown and turns toward direction, replaying
                // animation attributes[7] in the new facing. It then follows mode, and mode 0
                // returns to state 0.
                if (isAnimationDone()) {
                    cooldown = stats[14];
                    if (direction != attributes[15]) {
                        setFacing(direction);
                        setAnimation(attributes[7], attributes[15]);
                    }
                    switch (mode) {
                        case 2: {
                            setAttackAnimation();
                            setState((short) 6);
                            break;
                        }
                        case 3: {
                            setState((short) 21);
                            setAnimation((short) 4, attributes[15]);
                            break;
                        }
                        case 1: {
                            setState((short) 3);
                            setAnimation((short) 2, attributes[15]);
                            break;
                        }
                        default: {
                            setState((short) 0);
                            setAnimation((short) 0, attributes[15]);
                        }
                    }
                }
                return true;
            }
            case 0: { 
                if (isAnimationDone()) {
                    // State 0 has no default and never turns, so mode 0 simply keeps it in place.
                    switch (mode) {
                        case 2: {
                            setAttackAnimation();
                            setState((short) 6);
                            break;
                        }
                        case 3: {
                            setState((short) 21);
                            setAnimation((short) 4, attributes[15]);
                            break;
                        }
                        case 1: {
                            setState((short) 3);
                            setAnimation((short) 2, attributes[15]);
                            break;
                        }
                    }
                }
                return true;
            }
            case 3: {
                if (isAnimationDone()) {
                    if (direction != attributes[15]) {
                        setFacing(direction);
                        setAnimation(attributes[7], attributes[15]);
                    }
                    // Mode 1 has no case, so state 3 carries on while mode stays 1.
                    switch (mode) {
                        case 0: {
                            setState((short) 0);
                            setAnimation((short) 0, attributes[15]);
                            break;
                        }
                        case 2: {
                            setAttackAnimation();
                            setState((short) 6);
                            break;
                        }
                        case 3: {
                            setState((short) 21);
                            setAnimation((short) 4, attributes[15]);
                            break;
                        }
                    }
                }
                return true;
            }
            case 12: { 
                // stateFrames > 1 keeps the state for more than one frame. Flag 128, set by
                // receiveHit when health runs out, picks state 18 over state 17.
                if (isAnimationDone() && stateFrames > 1) {
                    if (hasFlag(128)) {
                        setState((short) 18);
                        setAnimation((short) 9, attributes[15]);
                    } else {
                        setState((short) 17);
                        setAnimation((short) 8, attributes[15]);
                    }
                }
                return true;
            }
            case 13: { 
                if (isAnimationDone() && stateFrames > 1) {
                    // Only a result of 1 from MathUtil.random(10) leads to state 12; any other
                    // result returns to state 0.
                    if (MathUtil.random(10) == 1) {
                        setState((short) 12);
                        setAnimation((short) 7, attributes[15]);
                    } else {
                        setState((short) 0);
                        setAnimation((short) 0, attributes[15]);
                    }
                }
                return true;
            }
            case 21: { 
                if (isAnimationDone()) {
                    if (direction != attributes[15]) {
                        setFacing(direction);
                        setAnimation(attributes[7], attributes[15]);
                    }
                    switch (mode) {
                        case 2: {
                            setAttackAnimation();
                            setState((short) 6);
                            break;
                        }
                        case 3: {
                            setState((short) 21);
                            setAnimation((short) 4, attributes[15]);
                            break;
                        }
                        case 1: {
                            setState((short) 3);
                            setAnimation((short) 2, attributes[15]);
                            break;
                        }
                        default: {
                            setState((short) 0);
                            setAnimation((short) 0, attributes[15]);
                        }
                    }
                }
                return true;
            }
            case 22: { 
                // State 22, set by init and resetPosition, ends only after its animation has
                // finished and more than one frame has passed.
                if (isAnimationDone()) {
                    if (stateFrames > 1) {
                        setState((short) 0);
                        setAnimation((short) 0, attributes[15]);
                    }
                }
                return true;
            }
            case 23: {
                if (isAnimationDone()) {
                    setState((short) 0);
                    setAnimation((short) 0, attributes[15]);
                }
                return true;
            }
            case 19: {
                updateEntering();
                return true;
            }
            case 20: {
                updateStill();
                return true;
            }
            case 17: {
                if (isAnimationDone()) {
                    setState((short) 0);
                    setAnimation((short) 0, attributes[15]);
                }
                // States 17 and 18 fall out of the switch and return false, while the other states
                // return true.
                break;
            }
            // Clearing flag 16 makes later handleAction calls return false at once, and clearing
            // flag 8 drops the actor from target searches.
            case 18: {
                if (!isAnimationDone()) break;
                setFlag(256);
                clearFlag(128);
                clearFlag(16);
                clearFlag(8);
                setState((short) 0);
                setAnimation((short) 0, attributes[15]);
            }
        }
        return false;
    }

    private void setAttackAnimation() {
        // Needs item, whose value (5, 0) is used as the animation id.
        setAnimation(item.getValue(5, 0), attributes[15]);
    }

    public final byte toByte(short _value) {
        return (byte)_value;
    }

    public final short toShort(short _value) {
        return _value;
    }

    protected final int computeDamage() {
        // With stats[5] 30 and item value (0, 0) 20, damage is 30 plus randomRange(15, 25). A
        // stats[7]-per-1000 roll doubles it and sets the shared Actor.critical.
        int _damage = stats[5] + MathUtil.randomRange(item.getValue(0, 0) - 5, item.getValue(0, 0) + 5);
        if (MathUtil.rollChance(stats[7], 1000)) {
            Actor.critical = true;
            _damage *= 2;
        }
        return _damage;
    }

    public final boolean canHit(Entity2 _attacker) {
        if (_attacker == null) {
            return false;
        }
        // The dodge roll runs before the bounds checks, so a dodge popup can show even when the
        // hitboxes would not meet.
        if (MathUtil.rollChance(stats[8], 1000)) {
            popupText = "\u95ea\u907f";
            showPopup(0, popupText);
            return false;
        }
        short[] _bounds;
        // an empty hitbox can never be hit
        if ((_bounds = getBounds())[0] == _bounds[2] && _bounds[1] == _bounds[3]) {
            return false;
        }
        if (MathUtil.intersects(_attacker.getAttackBounds(), _bounds)) {
            return true;
        }
        return false;
    }

    public final void receiveHit(Actor _attacker) {
        int _damage = _attacker.computeDamage();
        // Defense stats[6] is subtracted with a floor of 1, so 12 damage against 20 defense still
        // deals 1.
        _damage -= stats[6];
        if (_damage <= 0) {
            _damage = 1;
        }
        changeHp(-_damage);
        showPopup(-_damage, null);
        // At zero health, flag 128 and state 12 take over and the hit-type reaction is skipped.
        if (stats[2] <= 0) {
            setFlag(128);
            setState((short) 12);
            setAnimation((short) 7, attributes[15]);
            return;
        }
        // Hit types other than 1 and 2 leave the state unchanged.
        switch (_attacker.getHitType()) {
            case 1: {
                setState((short) 13);
                setAnimation((short) 5, attributes[15]);
                break;
            }
            case 2: {
                setState((short) 13);
                setAnimation((short) 6, attributes[15]);
            }
        }
    }

    /**
     * Drawing also stores the map in the static Entity2.map. The effect is dropped once its
     * draw returns true.
     */
    public final void render(Graphics _g, int _camX, int _camY) {
        (Entity2.map = getMap()).drawAnimation(_g, attributes[7], frameState[0], _camX, _camY, attributes[15] == 0);
        if (Entity2.debug) drawBounds();
        if (effect != null && effect.draw(_g, _camX, _camY, attributes[4], attributes[15] == 0)) {
            effect = null;
        }
        // Overlays are drawn last, over the body and the effect.
        drawOverlays(_g);
    }

    protected final void onEvent(byte _type, byte _code) {
        // Type 0 codes spawn effects or apply hits, type 1 codes shake or flash the screen, and
        // other codes do nothing.
        switch (_type) {
            case 0: {
                switch (_code) {
                    case 5: {
                        // Code 5 replaces this actor's own effect, while code 7 spawns a separate
                        // sprite instead.
                        effect = new Sprite(Game.effectImages, (short)getEffectId((byte)2), 1);
                        return;
                    }
                    case 7: {
                        Sprite.spawn(Game.effectImages, (short)getEffectId((byte)2), (short)120, (short)1);
                        return;
                    }
                    case 1: {
                        // Every qualifying actor takes the hit, but only the first 10 are kept in
                        // hitEnemies. The array is reused and cleared on each call.
                        int _count = 0;
                        if (hitEnemies == null) {
                            hitEnemies = new Actor[10];
                        } else {
                            for (int _i = 0; _i < hitEnemies.length; _i++) {
                                hitEnemies[_i] = null;
                            }
                        }
                        Actor _affectedActor = null;
                        int _length = Game.entities.length;
                        for (int _j = 0; _j < _length; _j++) {
                            Entity2 _entity;
                            // Skips Hero and PlayerBehavior instances, and evaluates canHit last
                            // so that its side effects only happen for live flag-8 actors.
                            if ((_entity = Game.entities[_j]) == null || !_entity.hasFlag(8) || !(_entity instanceof Actor) || _entity instanceof Hero || _entity instanceof PlayerBehavior || !(_affectedActor = (Actor)_entity).canHit(this)) continue;
                            if (_count < hitEnemies.length) {
                                hitEnemies[_count++] = _affectedActor;
                            }
                            _affectedActor.receiveHit(this);
                        }
                        return;
                    }
                    case 6: {
                        Actor _enemy = null;
                        // This expects case 1 to have run first, so that hitEnemies exists.
                        int _length = hitEnemies.length;
                        for (int _i = 0; _i < _length; _i++) {
                            // Entries that have lost flag 8 since the hit get no effect.
                            if ((_enemy = hitEnemies[_i]) == null || !_enemy.hasFlag(8)) continue;
                            _enemy.effect = new Sprite(Game.effectImages, (short)getEffectId((byte)2), 1);
                        }
                    }
                }
                return;
            }
            case 1: {
                switch (_code) {
                    case 2: {
                        // Codes 2 and 1 differ only in the first shake argument, 16 against 8.
                        Game.startShake(16, 100, 0);
                        return;
                    }
                    case 1: {
                        Game.startShake(8, 100, 0);
                        return;
                    }
                    case 7: {
                        Game.startFlash(4, 1000);
                        return;
                    }
                    case 8: {
                        Game.startFlash(0, 0);
                    }
                }
            }
        }
    }

    /**
     * The write order must match load: base state, then bonus, then the item id with -1
     * meaning none.
     */
    public final void save(DataOutputStream _out) throws IOException {
        super.save(_out);
        MathUtil.writeShorts(bonus, _out);
        if (item == null) {
            _out.writeShort(-1);
            return;
        }
        // Only the item's type id is stored, so load rebuilds a fresh Item from it.
        _out.writeShort(item.getTypeId());
    }

    public final void load(DataInputStream _in) throws IOException {
        super.load(_in);
        // The bonus array is replaced by the array that was read back.
        bonus = MathUtil.readShorts(_in);
        short _itemId;
        if ((_itemId = _in.readShort()) == -1) {
            item = null;
        } else {
            item = new Item(_itemId);
        }
    }
}
