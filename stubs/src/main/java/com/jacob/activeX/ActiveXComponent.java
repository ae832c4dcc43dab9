/*
 * Stand-in for JACOB's ActiveXComponent (com.jacob.activeX): creates the in-memory COM object
 * registered under a ProgID (see stubs.itunes.InMemoryITunes). See the README.
 */
package com.jacob.activeX;

import com.jacob.com.Dispatch;

public class ActiveXComponent extends Dispatch {
    public ActiveXComponent(String progId) {
        super(progId);
    }

    public Dispatch getObject() {
        Dispatch d = new Dispatch();
        d.m_pDispatch = m_pDispatch;
        return d;
    }
}
