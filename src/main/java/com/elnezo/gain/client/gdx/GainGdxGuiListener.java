/*
 * Fans the libGDX application lifecycle out to registered contexts: resize reaches every context,
 * while render clears the screen and renders only the active ones, in registration order. Contexts
 * are kept in a copy-on-write list, so registering or unregistering swaps in a new list instead of
 * changing one that is being iterated. All input flows through one multiplexer, to which contexts
 * add their stages as they activate. Orientation requests are delegated to a per-owner request
 * object. A latch lets another thread block in waitToDispose until dispose runs.
 */
package com.elnezo.gain.client.gdx;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.GL20;
import com.elnezo.gain.client.GainContext;
import com.elnezo.gain.client.ScreenOrientation;
import com.elnezo.gain.client.ScreenOrientationRequests;
import com.elnezo.gain.client.ScreenOrientationService;
import com.elnezo.gain.shared.GainSharedResources;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GainGdxGuiListener implements ApplicationListener {

    /**
     * Replaced, never modified in place, by registerContext and unregisterContext under
     * contextsLock; the lifecycle loops read it without the lock.
     */
    private List<GainContext> contexts;
    private final Object contextsLock = new Object();
    private final CountDownLatch termination;
    private final InputMultiplexer inputHandler;
    private final ScreenOrientationRequests orientationRequests = new ScreenOrientationRequests();

    protected static final Logger logger = LoggerFactory.getLogger(GainGdxGuiListener.class.getSimpleName());

    protected GainGdxGuiListener() {
        super();
        termination = new CountDownLatch(1);
        contexts = new LinkedList<GainContext>();
        inputHandler = new InputMultiplexer();
    }

    @Override
    public final void dispose() {
        termination.countDown();
    }
    
    /**
     * Blocks until dispose counts the latch down; an interrupt also ends the wait, after printing
     * its stack trace.
     */
    public final void waitToDispose() {
        try {
            termination.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void create()
    {
        // The multiplexer becomes the only input processor; contexts reach it through
        // registerInputHandler.
        Gdx.input.setInputProcessor(inputHandler);
        // register symbolic directories here
        GdxUtils.instance.registerSymbolicDir("__ASSETS__", GainSharedResources.AssetsRoot);
    }

    @Override
    public void resize(int width, int height) {
        for(GainContext context : contexts) {
            try {
                // A failing context is logged and skipped, so the rest are still resized.
                context.resize(width, height);
            }
            catch(RuntimeException e) {
                logger.error("exception on resize context:" + context, e);
            }
        }
    }

    @Override
    public void render() {
        // Cleared once per frame before any context draws, so later-registered contexts paint over
        // earlier ones.
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        for(GainContext context : contexts) {
            try {
                if(context.isActive()) {
                    context.render();
                }
            }
            catch(RuntimeException e) {
                logger.error("runtime exception on render context:" + context, e);
            }
            catch(Exception e) {
                logger.error("exception on render context:" + context, e);
            }
        }
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
        // Only logs, once per registered context; nothing is reloaded.
        for(GainContext context : contexts) {
            logger.info("context resumed, anything uses non managed textures needs to be reloaded here ");
        }
    }

    public void registerContext(GainContext context) {
        synchronized (contextsLock) {
            // Copy, change, then publish the new list.
            List<GainContext> newContexts = new LinkedList<GainContext>(contexts);
            newContexts.add(context);
            contexts = newContexts;
        }
    }

    public void unregisterContext(GainContext context) {
        synchronized (contextsLock) {
            List<GainContext> newContexts = new LinkedList<GainContext>(contexts);
            newContexts.remove(context);
            contexts = newContexts;
        }
        // Any orientation this context still holds is released once it has left the list.
        orientationRequests.release(context);
    }

    public void setOrientationService(ScreenOrientationService service) {
        orientationRequests.setService(service);
    }

    public void requestOrientation(GainContext owner, ScreenOrientation orientation) {
        orientationRequests.request(owner, orientation);
    }

    public void releaseOrientation(GainContext owner) {
        orientationRequests.release(owner);
    }

    public void registerInputHandler(InputProcessor processor) {
        logger.info("registering processor " + processor);
        // The multiplexer offers each event to processors in the order added until one handles it,
        // so registration order sets input priority.
        inputHandler.addProcessor(processor);
    }
    
    public void unregisterInputHandler(InputProcessor processor) {
        logger.info("unregistering processor " + processor);
        inputHandler.removeProcessor(processor);
    }
    
}
