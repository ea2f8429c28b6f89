/*
 * Keeps a static registry of entities ordered by attributes[1] and drives a selector that moves on
 * directional input. It highlights the first registered entity with flag 16 that it overlaps. On
 * confirm it plays an animation and then raises game event 76 with that entity's attributes[1].
 * select, handleAction, register, clearRegistry and get all share the one registry, so entries
 * must be registered before the selector can find them.
 */
import java.util.Enumeration;
import java.util.Vector;

public final class ItemSelector
extends Entity2 {
    /**
     * Registry index of the highlighted entry, with -1 for none; stored as a byte, so only the
     * first 128 registry positions fit.
     */
    private byte selected;
    private static Vector registry;

    public final byte toByte(short _value) {
        return (byte)_value;
    }

    public final void init() {}

    public final short toShort(short _value) {
        return _value;
    }

    /**
     * Resets every registered entry to animation 0, lights _item with animation 1 and copies
     * _item's attributes 8 and 9 onto the selector. An _item missing from the registry gives
     * indexOf -1, so selection becomes -1 while the item still shows animation 1.
     */
    public final void select(Entity2 _item) {
        if (_item == null) {
            return;
        }
        Enumeration _items = ItemSelector.registry.elements();
        while (_items.hasMoreElements()) {
            Entity2 _current;
            (_current = (Entity2)_items.nextElement()).setAnimation((short)0, _current.attributes[15]);
        }
        byte _index = (byte)ItemSelector.registry.indexOf(_item);
        _item.setAnimation((short)1, _item.attributes[15]);
        attributes[8] = _item.attributes[8];
        attributes[9] = _item.attributes[9];
        selected = _index;
    }

    /**
     * Always returns false: state 0 handles input and hover tracking on each call, and state 1
     * waits for the confirm animation.
     */
    public final boolean handleAction(short _state) {
        Entity2 _entity;
        int _location;
        switch (_state) {
            case 0: {
                int _i = 0;
                ItemSelector _self = this;
                // The else-if chain lets at most one direction or the confirm press act per call,
                // and each move is 4 units.
                if (Input.isPressed(4)) {
                    _self.move((short)0, 4);
                } else if (Input.isPressed(8)) {
                    _self.move((short)1, 4);
                } else if (Input.isPressed(1)) {
                    _self.move((short)2, 4);
                } else if (Input.isPressed(2)) {
                    _self.move((short)3, 4);
                } else if (Input.isPressed(16512)) {
                    // The press is consumed even when no selection qualifies.
                    Input.clear();
                    if (_self.selected >= 0) {
                        Entity2 _entry = (Entity2)registry.elementAt(_self.selected);
                        if (_entry.hasFlag(16)) {
                            _self.setState((short)1);
                            _self.setAnimation((short)1, _self.attributes[15]);
                        }
                    }
                }
                // Every matching path breaks, so only the first match in registry order, lowest
                // attributes[1] first, counts; the old highlight returns to animation 0 before the
                // new one gets animation 1.
                int _k = 0;
                while (_k < registry.size()) {
                    if (!(_entity = (Entity2)registry.elementAt(_k)).hasFlag(16) || !_entity.canHit(_self)) {
                        ++_k;
                        continue;
                    }
                    _i = 1;
                    _location = _k;
                    if (_self.selected != _location) {
                        if (_self.selected >= 0) {
                            Entity2 _current = (Entity2)registry.elementAt(_self.selected);
                            _current.setAnimation((short)0, (short)1);
                            _self.selected = (byte)_location;
                            ((Entity2)registry.elementAt(_self.selected)).setAnimation((short)1, (short)1);
                            break;
                        }
                        _self.selected = (byte)_location;
                        Entity2 _current = (Entity2)registry.elementAt(_self.selected);
                        _current.setAnimation((short)1, (short)1);
                        break;
                    }
                    break;
                }
                // Overlapping no entry drops the highlight and resets selection to -1.
                if (_i == 0 && _self.selected >= 0) {
                    ((Entity2)registry.elementAt(_self.selected)).setAnimation((short)0, (short)1);
                    _self.selected = (byte)-1;
                    break;
                }
                break;
            }
            case 1: {
                ItemSelector _self = this;
                if (_self.isAnimationDone()) {
                    // State 1 is only entered with a non-negative selection, and case 0 does not
                    // run meanwhile, so this is the confirmed entry.
                    _entity = (Entity2)registry.elementAt(_self.selected);
                    Game.triggerEvent(76, _entity.attributes[1]);
                    _self.setState((short)0);
                    _self.setAnimation((short)0, _self.attributes[15]);
                    break;
                }
                break;
            }
        }
        return false;
    }

    public static void clearRegistry() {
        registry.removeAllElements();
    }

    static {
        byte[][] _table = {{1, 11, 11, 11}, {2, 0, 12, 1}, {3, 1, 12, 2}, {4, 2, 12, 3}, {5, 3, 12, 4}, {6, 4, 6, 5},
                {5, 7, 6, 5}, {6, 8, 7, 12}, {7, 9, 8, 12}, {8, 10, 9, 12}, {9, 11, 10, 12}, {10, 0, 11, 0},
                {3, 9, 8, 2}};
        registry = new Vector();
    }

    /**
     * With ids 2, 5 and 9 registered, id 7 passes 2 and 5 (_count 2) and is inserted before 9; id
     * 5 stops the scan and is not added; id 12 is appended.
     */
    public static void register(Entity2 _entity) {
        if (_entity == null) {
            return;
        }
        int _count = 0;
        boolean _inserted = false;
        Entity2 _existing = null;
        Enumeration _items = registry.elements();
        // keep the registry sorted by id, skipping duplicates
        while (_items.hasMoreElements()) {
            if ((_existing = (Entity2)_items.nextElement()).attributes[1] == _entity.attributes[1]) {
                _inserted = true;
                break;
            }
            if (_existing.attributes[1] > _entity.attributes[1]) {
                registry.insertElementAt(_entity, _count);
                _inserted = true;
                break;
            }
            ++_count;
        }
        if (!_inserted) {
            registry.addElement(_entity);
        }
    }

    public static Entity2 get(int _index) {
        if (_index >= 0 && _index < registry.size()) {
            return (Entity2)registry.elementAt(_index);
        }
        return null;
    }
}
