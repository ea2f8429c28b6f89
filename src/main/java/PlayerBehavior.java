import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class PlayerBehavior extends Actor {
    private static Entity2 nearestTarget;
    public static PlayerBehavior current;
    private byte mode;
    private int moveCounter = 0;
    private Actor[] followers;
    private int cooldown;
    private short facing;
    private short direction;
    public Item item;

    public final void init() {
        setState((short) 22);
        setFacing(spawnIndex);
        setAnimation((short) spawnX, attributes[15]);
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
        setFacing(spawnIndex);
        setAnimation((short) spawnX, attributes[15]);
    }

    /**
     * Derives the stats from the level in stats[9], scaled by attributes[19] in tenths.
     * Multiplying before dividing keeps precision: attribute 15 with a stat of 200 gives 200 * 15
     * / 10 = 300, and stats[1] becomes 400 + 300 = 700.
     */
    public final void recalcStats() {
        short _attr = attributes[19];
        short _str = Dungeon.getStat(0, stats[9], 2);
        stats[1] = 400 + _str * _attr / 10;
        // Current health must never exceed the new maximum.
        if (stats[2] > stats[1]) stats[2] = stats[1];
        short _atk = Dungeon.getStat(0, stats[9], 0);
        stats[5] = _atk * _attr / 10;
        short _def = Dungeon.getStat(0, stats[9], 1);
        stats[6] = _def * _attr / 10;
        short _agi = Dungeon.getStat(0, stats[9], 4);
        stats[8] = _agi * _attr / 10;
        short _luck = Dungeon.getStat(0, stats[9], 5);
        stats[7] = _luck * _attr / 10;
        stats[14] = bonus[14];
    }

    /**
     * Uses the static current, which must be set before this is called.
     */
    public static void refillHealth() {
        current.stats[2] = current.stats[1];
    }

    /**
     * Adds _exp plus a bonus of stats[14] percent to stats[10], truncated by integer division,
     * then spends stats[10] on level thresholds of 70% of Dungeon.getStat(stats[0], level, 6). For
     * example, _exp 100 with stats[14] 20 adds 100 + 2000 / 100 = 120.
     */
    public final void addExperience(int _exp) {
        stats[10] += _exp + _exp * stats[14] / 100;
        // consume experience level by level, capped at level 40
        int _newLevel;
        if (stats[0] < 0) {
            _newLevel = -1;
        } else {
            int _level = stats[9];
            if (_level < 40) {
                // The threshold is recomputed for each level reached, so a large gain can cross
                // several levels in one call.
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
        if (_newLevel == -1) {
            // A negative stats[0] or a level already at 40 pins experience to the level-39
            // threshold instead of letting it grow.
            stats[10] = Dungeon.getStat(stats[0], 39, 6) * 7 / 10;
        }
        // Dungeon.levelUp runs only for a strictly higher level below 40.
        if (_newLevel <= stats[9] || _newLevel >= 40) return;
        Dungeon.levelUp(this, _newLevel);
    }

    /**
     * Runs once per frame with the current state id as _key. The cooldown still counts down while
     * flag 16 is unset, but no targeting or state change happens then.
     */
    public final boolean handleAction(short _key) {
        if (cooldown > 0) cooldown--;
        if (!hasFlag(16)) return false;
        PlayerBehavior _self = this;
        PlayerBehavior _player = this;
        Entity2 _target = null;
        Object _entry = null;
        int _bestDist = 0;
        int _count = Game.entities.length;
        // Finds the nearest living Monster with flag 8. A later monster replaces the target only
        // when strictly closer, so ties keep the earlier one.
        for (int _j = 0; _j < _count; _j++) {
            Entity2 _entity;
            if (!((_entity = Game.getEntity(_j)) instanceof Monster)) continue;
            if (!_entity.isAlive() || !_entity.hasFlag(8)) continue;
            if (_target == null) {
                _bestDist = MathUtil.distance(_player, _entity);
                _target = _entity;
            }
            if (_target != _entity) {
                if (MathUtil.distance(_player, _entity) >= _bestDist) continue;
                _target = _entity;
                _bestDist = MathUtil.distance(_player, _entity);
                continue;
            }
            _bestDist = MathUtil.distance(_player, _entity);
        }
        // This is static, so every instance shares the last computed target.
        nearestTarget = _target;
        // The mode is cleared each frame. Every later "mode != 0 ? mode : x" keeps the first mode
        // chosen in this pass.
        _self.mode = 0;
        if (nearestTarget == null) {
            PlayerBehavior _player2 = _self;
            // With no target, the actor walks back toward the Hero's anchor whenever it is off
            // that spot.
            if (_player2.attributes[9] != Hero.instance.attributes[9] || _player2.attributes[8] != Hero.buffer[0]) {
                _player2.moveTo(Hero.buffer[0], Hero.instance.attributes[9], Hero.buffer[2], (short) 2, false, nearestTarget);
            }
        } else {
            PlayerBehavior _player3 = _self;
            short _tx = nearestTarget.attributes[8];
            short _ty = nearestTarget.attributes[9];
            int _dx = Math.abs(_tx - _player3.attributes[8]);
            int _dy = Math.abs(_ty - _player3.attributes[9]);
            // Turns along the dominant axis, and a tie favours horizontal. Direction 1 means
            // toward larger x and 3 toward larger y.
            if (_dx >= _dy) {
                if (_player3.attributes[8] < _tx) {
                    _player3.direction = 1;
                } else {
                    _player3.direction = 0;
                }
            } else if (_player3.attributes[9] < _ty) {
                _player3.direction = 3;
            } else {
                _player3.direction = 2;
            }
            int _dist = MathUtil.distance(_dx, _dy);
            // An attack needs an expired cooldown, a distance under stats[13] and a successful
            // stats[12] chance roll.
            if (_player3.cooldown <= 0 && MathUtil.distance(_player3, nearestTarget) < _player3.stats[13] && MathUtil.chance(_player3.stats[12])) {
                _player3.attackTimer = 0;
                if (_player3.attackTimer >= 0) {
                    _player3.mode = _player3.mode != 0 ? _player3.mode : (byte) 2;
                }
            } else {
                // Inside stats[15], a target closer than 32 always forces mode 3 with direction 0.
                // Farther away, mode 3 depends on the stats[16] chance. Anything not chosen here
                // ends as mode 1.
                if (_dist < _player3.stats[15]) {
                    if (_dist < 32) {
                        _player3.direction = 0;
                        _player3.mode = _player3.mode != 0 ? _player3.mode : (byte) 3;
                    } else if (MathUtil.chance(_player3.stats[16])) {
                        _player3.mode = _player3.mode != 0 ? _player3.mode : (byte) 3;
                    }
                }
                _player3.mode = _player3.mode != 0 ? _player3.mode : (byte) 1;
            }
        }
        short _facingDir;
        // facing only takes the horizontal directions 0 and 1, so frame offsets always move
        // horizontally.
        if ((_facingDir = attributes[15]) == 0 || _facingDir == 1) {
            facing = (short) _facingDir;
        }
        // Push is applied only along the axis of the current direction. A negative push moves the
        // opposite way by its magnitude.
        if (Math.abs(pushX) > 0 && (_facingDir == 0 || _facingDir == 1)) {
            if (pushX > 0) {
                move(attributes[15], (int) pushX);
            } else if (pushX < 0) {
                move((short) Entity2.oppositeDirection(attributes[15]), -pushX);
            }
        }
        if (Math.abs(pushY) > 0 && (_facingDir == 2 || _facingDir == 3)) {
            if (pushY > 0) {
                move(attributes[15], (int) pushY);
            } else if (pushY < 0) {
                move((short) Entity2.oppositeDirection(attributes[15]), -pushY);
            }
        }
        int _velocity;
        // A frame offset moves the actor only while moveCounter is 1. With a steady offset of 6,
        // the first call only arms the counter and each later call moves.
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
        // State 20 skips the motion update.
        if (_key != 20) {
            updateAnimation();
        }
        // Each case advances its state only after the current animation finishes. Handled states
        // return true, while 17 and 18 fall through to false.
        switch (_key) {
            case 6: { 
                PlayerBehavior _actor3 = this;
                if (_actor3.isAnimationDone()) {
                    // The cooldown restarts from stats[14] once the attack animation ends.
                    _actor3.cooldown = _actor3.stats[14];
                    if (_actor3.direction != _actor3.attributes[15]) {
                        _actor3.setFacing(_actor3.direction);
                        _actor3.setAnimation((short) _actor3.attributes[7], _actor3.attributes[15]);
                    }
                    switch (_actor3.mode) {
                        case 2: {
                            _actor3.reviveAtSpawn();
                            _actor3.setState((short) 6);
                            break;
                        }
                        case 3: {
                            _actor3.setState((short) 21);
                            _actor3.setAnimation((short) 4, _actor3.attributes[15]);
                            break;
                        }
                        case 1: {
                            _actor3.setState((short) 3);
                            _actor3.setAnimation((short) 2, _actor3.attributes[15]);
                            break;
                        }
                        default: {
                            _actor3.setState((short) 0);
                            _actor3.setAnimation((short) 0, _actor3.attributes[15]);
                        }
                    }
                }
                return true;
            }
            case 0: { 
                PlayerBehavior _actor2 = this;
                if (_actor2.isAnimationDone()) {
                    // This has no default branch, so mode 0 leaves the idle state unchanged and
                    // does not turn the actor.
                    switch (_actor2.mode) {
                        case 2: {
                            _actor2.reviveAtSpawn();
                            _actor2.setState((short) 6);
                            break;
                        }
                        case 3: {
                            _actor2.setState((short) 21);
                            _actor2.setAnimation((short) 4, _actor2.attributes[15]);
                            break;
                        }
                        case 1: {
                            _actor2.setState((short) 3);
                            _actor2.setAnimation((short) 2, _actor2.attributes[15]);
                            break;
                        }
                    }
                }
                return true;
            }
            case 3: {
                PlayerBehavior _actor1 = this;
                if (_actor1.isAnimationDone()) {
                    if (_actor1.direction != _actor1.attributes[15]) {
                        _actor1.setFacing(_actor1.direction);
                        _actor1.setAnimation((short) _actor1.attributes[7], _actor1.attributes[15]);
                    }
                    switch (_actor1.mode) {
                        case 0: {
                            _actor1.setState((short) 0);
                            _actor1.setAnimation((short) 0, _actor1.attributes[15]);
                            break;
                        }
                        case 2: {
                            _actor1.reviveAtSpawn();
                            _actor1.setState((short) 6);
                            break;
                        }
                        case 3: {
                            _actor1.setState((short) 21);
                            _actor1.setAnimation((short) 4, _actor1.attributes[15]);
                            break;
                        }
                    }
                }
                return true;
            }
            case 12: { 
                Entity2 _actor4 = this;
                // stateFrames > 1 keeps the state for more than one frame. Flag 128, set by
                // takeHit when health runs out, picks state 18 over state 17.
                if (_actor4.isAnimationDone() && _actor4.stateFrames > 1) {
                    if (_actor4.hasFlag(128)) {
                        _actor4.setState((short) 18);
                        _actor4.setAnimation((short) 9, _actor4.attributes[15]);
                    } else {
                        _actor4.setState((short) 17);
                        _actor4.setAnimation((short) 8, _actor4.attributes[15]);
                    }
                }
                return true;
            }
            case 13: { 
                Entity2 _actor5 = this;
                if (_actor5.isAnimationDone() && _actor5.stateFrames > 1) {
                    if (MathUtil.random(10) == 1) {
                        _actor5.setState((short) 12);
                        _actor5.setAnimation((short) 7, _actor5.attributes[15]);
                    } else {
                        _actor5.setState((short) 0);
                        _actor5.setAnimation((short) 0, _actor5.attributes[15]);
                    }
                }
                return true;
            }
            case 21: { 
                PlayerBehavior _actor6 = this;
                if (_actor6.isAnimationDone()) {
                    if (_actor6.direction != _actor6.attributes[15]) {
                        _actor6.setFacing(_actor6.direction);
                        _actor6.setAnimation((short) _actor6.attributes[7], _actor6.attributes[15]);
                    }
                    switch (_actor6.mode) {
                        case 2: {
                            _actor6.reviveAtSpawn();
                            _actor6.setState((short) 6);
                            break;
                        }
                        case 3: {
                            _actor6.setState((short) 21);
                            _actor6.setAnimation((short) 4, _actor6.attributes[15]);
                            break;
                        }
                        case 1: {
                            _actor6.setState((short) 3);
                            _actor6.setAnimation((short) 2, _actor6.attributes[15]);
                            break;
                        }
                        default: {
                            _actor6.setState((short) 0);
                            _actor6.setAnimation((short) 0, _actor6.attributes[15]);
                        }
                    }
                }
                return true;
            }
            case 22: { 
                Entity2 _actor7 = this;
                if (_actor7.isAnimationDone()) {
                    if (_actor7.stateFrames > 1) {
                        _actor7.setState((short) 0);
                        _actor7.setAnimation((short) 0, _actor7.attributes[15]);
                    }
                }
                return true;
            }
            case 23: {
                Entity2 _actor8 = this;
                if (_actor8.isAnimationDone()) {
                    _actor8.setState((short) 0);
                    _actor8.setAnimation((short) 0, _actor8.attributes[15]);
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
            case 12 + 5: {
                Entity2 _actor2 = this;
                if (_actor2.isAnimationDone()) {
                    _actor2.setState((short) 0);
                    _actor2.setAnimation((short) 0, _actor2.attributes[15]);
                }
                break;
            }
            // This is state 18. Clearing flag 16 makes later onKey calls return false at once, and
            // clearing flag 8 drops the actor from target searches.
            case 13 + 5: {
                Entity2 _actor5 = this;
                if (!_actor5.isAnimationDone()) break;
                _actor5.setFlag(256);
                _actor5.clearFlag(128);
                _actor5.clearFlag(16);
                _actor5.clearFlag(8);
                _actor5.setState((short) 0);
                _actor5.setAnimation((short) 0, _actor5.attributes[15]);
            }
        }
        return false;
    }

    private void reviveAtSpawn() {
        // item must be non-null, because the animation id comes from item.getValue(5, 0).
        setAnimation(item.getValue(5, 0), attributes[15]);
    }

    public final byte toByte(short _value) {
        return (byte)_value;
    }

    public final short toShort(short _value) {
        return _value;
    }

    /**
     * Damage is stats[5] plus a roll ranged on the item's base value minus and plus 5. A per-mille
     * stats[7] roll doubles it and sets the static Actor.critical, which is not cleared here.
     */
    protected final int computeDamage() {
        int _damage = stats[5] + MathUtil.randomRange(item.getValue(0, 0) - 5, item.getValue(0, 0) + 5);
        if (MathUtil.rollChance(stats[7], 1000)) {
            Actor.critical = true;
            _damage *= 2;
        }
        return _damage;
    }

    /**
     * Decides whether this actor is hit by _attacker. The stats[8] per-mille dodge roll comes
     * before the hitbox test, so a dodge is reported even when the boxes would not overlap.
     */
    public final boolean canHit(Entity2 _attacker) {
        if (_attacker == null) {
            return false;
        }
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

    /**
     * Defence in stats[6] is subtracted, but each hit deals at least 1. For example, 45 damage
     * against 50 defence deals 1.
     */
    public final void receiveHit(Actor _attacker) {
        int _damage = _attacker.computeDamage();
        Object _effect = null;
        _damage -= stats[6];
        if (_damage <= 0) {
            _damage = 1;
        }
        changeHp(-_damage);
        showPopup(-_damage, (String)_effect);
        // A fatal hit sets flag 128 and skips the stagger reaction.
        if (stats[2] <= 0) {
            setFlag(128);
            setState((short) 12);
            setAnimation((short) 7, attributes[15]);
            return;
        }
        // Hit types 1 and 2 differ only in animation, and other types cause no reaction.
        switch ((short)_attacker.getHitType()) {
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
        drawOverlays(_g);
    }

    protected final void onEvent(byte _a1, byte _a2) {
        switch (_a1) {
            case 0: {
                switch (_a2) {
                    case 5: {
                        effect = new Sprite(Game.effectImages, (short)getEffectId((byte)2), 1);
                        return;
                    }
                    case 7: {
                        Sprite.spawn(Game.effectImages, (short)getEffectId((byte)2), (short)120, (short)1);
                        return;
                    }
                    case 1: {
                        // Every qualifying actor takes the hit, but only the first 10 are kept in
                        // followers. The array is reused and cleared on each call.
                        PlayerBehavior _self = this;
                        int _count = 0;
                        if (_self.followers == null) {
                            _self.followers = new Actor[10];
                        } else {
                            for (int _i = 0; _i < _self.followers.length; _i++) {
                                _self.followers[_i] = null;
                            }
                        }
                        int _index = 0;
                        Actor _affectedActor = null;
                        int _length = Game.entities.length;
                        for (int _j = 0; _j < _length; _j++) {
                            Entity2 _entity;
                            // Hero and PlayerBehavior entities are never hit by this.
                            if ((_entity = Game.entities[_j]) == null || !_entity.hasFlag(8) || !(_entity instanceof Actor) || _entity instanceof Hero || _entity instanceof PlayerBehavior || !(_affectedActor = (Actor)_entity).canHit(_self)) continue;
                            if (_count < _self.followers.length) {
                                _self.followers[_count++] = _affectedActor;
                            }
                            _affectedActor.receiveHit(_self);
                        }
                        return;
                    }
                    case 6: {
                        Actor _self = null;
                        // This expects case 1 to have run first, so that followers exists.
                        int _length = followers.length;
                        for (int _i = 0; _i < _length; _i++) {
                            if ((_self = followers[_i]) == null || !_self.hasFlag(8)) continue;
                            _self.effect = new Sprite(Game.effectImages, (short)getEffectId((byte)2), 1);
                        }
                    }
                }
                return;
            }
            case 1: {
                switch (_a2) {
                    case 2: {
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
        _out.writeShort(item.getTypeId());
    }

    public final void load(DataInputStream _in) throws IOException {
        super.load(_in);
        bonus = MathUtil.readShorts(_in);
        short _itemData;
        if ((_itemData = _in.readShort()) == -1) {
            item = null;
        } else {
            item = new Item(_itemData);
        }
    }
}
