package app.ui;

import app.ui.a5;
import app.ui.bg;
import app.ui.c2;
import app.ui.dg;
import app.ui.hh;
import app.ui.io;
import app.ui.kg;
import app.ui.m1;
import app.ui.po;
import app.ui.q1;
import app.ui.qo;
import app.ui.s1;
import app.ui.u1;
import app.ui.w5;
import app.ui.x5;
import app.ui.zf;

import java.util.Iterator;

/**
 * Asynchronous loader that parses a file via {@link #buildEffect}, queues the textures it refers to
 * as dependencies and builds the result once they are loaded.
 *
 * @param <P> loading parameters
 */
public abstract class EffectProvider<P extends EffectProvider.Defaults> extends c2<zf, P> {

    /** Loading parameters; also used as defaults when none are given. */
    public static class Defaults extends s1<zf> {
        /** Texture load settings applied to all texture dependencies. */
        public po.b tween;

        /**
         * Every texture dependency uses io.b.Linear for both filters and io.c.Repeat for both
         * wraps unless the caller passes its own parameter.
         */
        public Defaults() {
            tween = new po.b();
            tween.f = io.b.Linear;
            tween.g = io.b.Linear;
            tween.h = io.c.Repeat;
            tween.i = io.c.Repeat;
        }
    }

    /** Parsed data waiting for its dependencies, keyed by file name; guarded by its own lock. */
    public m1<hh.b<String, bg>> activeEntries;
    public Defaults defaults;

    /** Creates the provider using the given file resolver. */
    public EffectProvider(x5 fileLookup) {
        super(fileLookup);
        activeEntries = new m1<>();
        defaults = new Defaults();
    }

    /** Parses the given file into the data used by {@link #d}; may return null. */
    public abstract bg buildEffect(w5 particleFile, P parameter);

    /**
     * First loading step: parses the file, parks the result under fileName for d, and returns one
     * texture dependency per emitter sprite. A null parse registers nothing and returns no
     * dependencies, so d later returns null.
     */
    @Override
    public m1<q1> a(String fileName, w5 particleFile, P parameter) {

        m1<q1> dependencyList = new m1<>();

        bg effect = this.buildEffect(particleFile, parameter);

        if (effect == null) {
            return dependencyList;
        }

        hh.b<String, bg> entry = new hh.b<>();
        entry.a = fileName;
        entry.b = effect;

        // Every read and write of activeEntries holds this same lock.
        synchronized (this.activeEntries) {
            this.activeEntries.a(entry);
        }

        po.b pfxTweenParameter;

        if (parameter != null)
            pfxTweenParameter = parameter.tween;
        else
            pfxTweenParameter = this.defaults.tween;

        // Every texture referenced by the parsed data becomes a dependency.
        for (dg emitter : effect.d) {
            m1<kg> emitterSprites = emitter.i;

            // Emitters without a sprite list add no dependencies.
            if (emitterSprites == null) {
                continue;
            }

            for (kg emitterSprite : emitterSprites) {
                dependencyList.a(new q1<io>(emitterSprite.b, io.class,
                        pfxTweenParameter));
            }
        }

        return dependencyList;
    }

    /**
     * No work in this step; parsing happens in a and building in d.
     */
    @Override
    public void c(u1 manager, String fileName, w5 file, P parameter) {
    }

    @Override
    public zf d(u1 manager, String fileName, w5 file, P parameter) {
        bg effect = null;

        synchronized (this.activeEntries) {
            // Takes the parsed data out of the list, so it is handed over only once; a later call
            // for the same name finds nothing and returns null.
            for (int i = 0; i < this.activeEntries.b; i++) {
                if (this.activeEntries.i(i).a.equals(fileName)) {
                    effect = this.activeEntries.i(i).b;
                    this.activeEntries.p(i);
                }
            }
        }

        if (effect == null) {
            return null;
        }

        zf managedParticleEffect = new zf(effect,
                new qo.a_2(manager));

        // Only io instances are dropped; other disposables stay with the result.
        Iterator<a5> iterator = managedParticleEffect.l().iterator();
        // Textures are loaded as separate assets, so they are removed from the result's disposables.
        while (iterator.hasNext()) {
            a5 disposable = iterator.next();

            if (disposable instanceof io) {
                iterator.remove();
            }
        }

        return managedParticleEffect;
    }
}
