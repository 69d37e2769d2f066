/*
 * Declares an interface that extends WaveView.WaveViewEntryPoint and adds no members of its own.
 */
package uk.co.zenritec.inout.userinterface;

public interface HiltWrapper_WaveView_WaveViewEntryPoint extends WaveView.WaveViewEntryPoint {}
