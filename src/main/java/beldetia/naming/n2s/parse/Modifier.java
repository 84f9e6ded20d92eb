package beldetia.naming.n2s.parse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * A change made to a structure while it is generated (hydro prefixes, bonds of ene/yne endings).
 * Generation offers every modifier to the structure in three phases: 0 before the suffixes are
 * connected, 1 before the substituents, 2 after them.
 *
 * @param <T> the kind of structure modified
 */
public interface Modifier<T> {

    /**
     * Applies the change to {@code target} if it belongs to {@code phase}.
     *
     * @return true if it was applied; it is not offered again then
     */
    boolean apply(T target, int phase);

    /**
     * The modifiers of one structure, in the order they were added, and which of them have been
     * applied.
     */
    class Set<T> implements Cloneable {
        private ArrayList<Modifier<T>> modifiers = new ArrayList<>();
        /**
         * This set compares by identity, so two modifiers that are equal by equals() are still
         * tracked apart.
         */
        private java.util.Set<Modifier<T>> applied = Collections.newSetFromMap(new IdentityHashMap<>());

        public Set() {
        }

        public void add(Modifier<T> m) {
            modifiers.add(m);
        }

        /**
         * Offers each modifier not applied yet to {@code target} in {@code phase}.
         */
        public void applyAll(T target, int phase) {
            // a copy, since applying a modifier may add others
            for (Modifier<T> m : new ArrayList<>(modifiers)) {
                // A modifier whose apply returns false stays unapplied and is offered again in a
                // later phase.
                if (!applied.contains(m) && m.apply(target, phase)) {
                    applied.add(m);
                }
            }
        }

        /**
         * Records that {@code m} has been applied (by the structure itself).
         */
        public void hasBeenApplied(Modifier<T> m) {
            // Marks the modifier as applied without calling apply, so applyAll will skip it.
            applied.add(m);
        }

        /**
         * @return the modifiers not applied yet
         */
        public List<Modifier<T>> getUnapplied() {
            List<Modifier<T>> res = new ArrayList<>();
            for (Modifier<T> m : modifiers) {
                if (!applied.contains(m)) {
                    res.add(m);
                }
            }
            return res;
        }

        /**
         * @return the modifiers of class {@code c} not applied yet
         */
        public <X extends Modifier<T>> List<X> getUnapplied(Class<X> c) {
            List<X> res = new ArrayList<>();
            for (Modifier<T> m : modifiers) {
                // Keeps the order in which the modifiers were added.
                if (c.isInstance(m) && !applied.contains(m)) {
                    res.add(c.cast(m));
                }
            }
            return res;
        }

        /**
         * @return the modifiers of class {@code c}, applied or not
         */
        public <X extends Modifier<T>> List<X> getAll(Class<X> c) {
            List<X> res = new ArrayList<>();
            for (Modifier<T> m : modifiers) {
                if (c.isInstance(m)) {
                    res.add(c.cast(m));
                }
            }
            return res;
        }

        /**
         * @return a set holding the same modifiers, applied as far as here, that can change
         * independently of this one
         */
        @Override
        public Set<T> clone() {
            try {
                @SuppressWarnings("unchecked")
                Set<T> res = (Set<T>) super.clone();
                // The clone gets its own list and applied set, so adding or applying on one does
                // not change the other. The modifier objects themselves are shared.
                res.modifiers = new ArrayList<>(modifiers);
                // A new identity-based set is built rather than cloning the old one, so both keep
                // identity semantics.
                res.applied = Collections.newSetFromMap(new IdentityHashMap<>());
                res.applied.addAll(applied);
                return res;
            } catch (CloneNotSupportedException e) {
                // Set implements Cloneable, so super.clone() cannot throw this.
                throw new RuntimeException(e);
            }
        }

        @Override
        public String toString() {
            return modifiers.toString();
        }
    }
}
