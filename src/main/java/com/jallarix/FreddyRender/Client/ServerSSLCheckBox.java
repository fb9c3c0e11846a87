/*
 * Swing checkbox that mirrors the server SSL flag held in Configuration: it starts from the stored
 * value and writes every toggle straight back.
 */
package com.jallarix.FreddyRender.Client;

import com.jallarix.FreddyRender.Configuration;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

class ServerSSLCheckBox extends JCheckBox implements ItemListener{

    //----- Members -----//
    private Configuration config = null;

    //----- Constructors and initializers -----//
    public ServerSSLCheckBox(Configuration config){
        this.config = config;
        boolean bState = this.config.GetServerSSL();
        this.setSelected(bState);
        // Registered only after setSelected, so loading the initial state doesn't fire a write
        // back into the config.
        this.addItemListener(this);
    }

    //----- Other methods -----//
    public void itemStateChanged(ItemEvent e){
        boolean bCurrentState = this.isSelected();
        this.config.SetServerSSL(bCurrentState);
    }
}
