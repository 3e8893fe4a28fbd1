/*
 * Provides a control panel for the running synth service: a channel picker, an instrument (preset)
 * picker, a pan slider, a sound-off button, a program-send button, and a record toggle in the
 * options menu. Views are looked up in onCreateView and released in onDestroyView.
 * onActivityCreated, which runs between them, wires every listener, so the listeners rely on the
 * view fields being set. The channel and instrument spinners keep currentChannel and currentPreset
 * up to date, and the pan, sound-off and send handlers read those two fields to build their
 * messages. Raw MIDI goes through midiCommand, while program changes and recording go through the
 * service directly.
 */
package net.raltenix.fluidsynthmidi.ui.main;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Collections;
import java.util.List;

import net.raltenix.fluidsynthmidi.MidiSynthDeviceService;
import net.raltenix.fluidsynthmidi.PreferencesHelper;
import net.raltenix.fluidsynthmidi.Preset;
import net.raltenix.fluidsynthmidi.R;
import net.raltenix.midiparser.Type;

public class CommandFragment extends Fragment {

    private Spinner channelSpinner;
    private Spinner instrumentSpinner;
    private SeekBar pan;
    private Button sound_off;
    private Button send_program;

    /**
     * Zero-based channel taken straight from the channel spinner position and added to the status
     * byte of the pan and sound-off messages.
     */
    private int currentChannel = 0;
    /**
     * Preset last chosen in the instrument spinner. It stays null until a selection happens, and
     * until then send_program only shows a toast.
     */
    private Preset currentPreset = null;

    /**
     * Sends one three-byte MIDI message (status, data1, data2) to the service, narrowing each int
     * to a byte by keeping its low eight bits. When no service instance exists, the message is
     * silently dropped.
     */
    private void midiCommand(int cmd, int param, int value) {
        MidiSynthDeviceService synth = MidiSynthDeviceService.getInstance();
        if (synth != null) {
            byte[] buffer = new byte[3];
            buffer[0] = (byte) cmd;
            buffer[1] = (byte) param;
            buffer[2] = (byte) value;
            synth.midiSend(buffer);
        }
    }

    public static CommandFragment newInstance() {
        return new CommandFragment();
    }

    /**
     * Flips the service between recording and not recording, then returns the state read back
     * afterwards, so the caller shows what the service reports rather than what was intended.
     * Returns false when there is no service. For non-premium users it shows the purchase dialog
     * instead, and the cast requires the host to be MainActivity.
     */
    private boolean recordToggle() {
        boolean isRecording = false;
        if (PreferencesHelper.getIsPremium()) {
            MidiSynthDeviceService synth = MidiSynthDeviceService.getInstance();
            if (synth != null) {
                if (synth.isRecording()) {
                    synth.stopRecording();
                } else {
                    synth.startRecording();
                }
                isRecording = synth.isRecording();
            }
        } else {
            ((MainActivity) requireActivity()).showNoRecordingsDialog();
        }

        return isRecording;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MidiSynthDeviceService synthDeviceService = MidiSynthDeviceService.getInstance();
        // Starts empty so the instrument spinner still gets an adapter when the service is not
        // running.
        List<Preset> presetList = Collections.emptyList();
        if (synthDeviceService != null) {
            presetList = synthDeviceService.getPresets();
            if (presetList.isEmpty()) {
                Toast.makeText(getContext(), R.string.no_presets, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_presets, Toast.LENGTH_LONG).show();
        }
        ArrayAdapter<Preset> adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, presetList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Effectively final copy so the anonymous channel listener can capture the list.
        final List<Preset> finalPresetList = presetList;
        channelSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                currentChannel = pos;
                if (synthDeviceService != null) {
                    final Preset preset = synthDeviceService.getPreset(pos);
                    // Finds the list index of the preset the synth already has on this channel by
                    // comparing bank, program number and sound font id. With duplicates the last
                    // match wins, and -1 (no match) leaves the instrument spinner unchanged.
                    int current = -1;
                    for (int i = 0; i < finalPresetList.size(); i++) {
                        final Preset p = finalPresetList.get(i);
                        if (preset.banknum == p.banknum && preset.num == p.num &&
                                preset.sfont_id == p.sfont_id) {
                            current = i;
                        }
                    }
                    if (current != -1) {
                        // Moves the instrument spinner without animation; a change of selection
                        // reaches the instrument listener below, which updates currentPreset.
                        instrumentSpinner.setSelection(current, false);
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Nothing
            }
        });

        instrumentSpinner.setAdapter(adapter);
        instrumentSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                // Stores the preset object itself, so send_program later uses its bank and program
                // numbers.
                currentPreset = (Preset) adapterView.getItemAtPosition(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Nothing
            }
        });

        // Starts the slider at 64, the centre of the 0–127 MIDI controller range; nothing is sent
        // for this because it is not a user change.
        pan.setProgress(64);
        pan.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is true only for user drags, so programmatic progress changes send
                // nothing.
                if (fromUser) {
                    // The Control Change status for the current channel: 0xB0 on channel 0, 0xB3
                    // on channel 3. Controller 10 is pan.
                    midiCommand(Type.CONTROL_CHANGE.getValue() + currentChannel, 10, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Nothing
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Nothing
            }
        });

        sound_off.setOnClickListener((v) -> {
            // Controller 120 is the standard MIDI All Sound Off message, sent with value 0, and it
            // affects only the current channel.
            midiCommand(Type.CONTROL_CHANGE.getValue() + currentChannel, 120, 0);
        });

        // Uses the service's programSelect with the preset's bank and number instead of a raw
        // message. A missing service or no chosen preset shows the not-connected toast.
        send_program.setOnClickListener((v) -> {
            if (synthDeviceService != null && currentPreset != null) {
                synthDeviceService.programSelect(currentChannel, currentPreset.banknum, currentPreset.num);
            } else {
                Toast.makeText(getContext(), R.string.not_connected, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which adds the record action.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.command, menu);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching, because the fragment manager adds the returned view to
        // container itself.
        final View rootView = inflater.inflate(R.layout.fragment_command, container, false);
        channelSpinner = rootView.findViewById(R.id.channel_spinner);
        instrumentSpinner = rootView.findViewById(R.id.instrument_spinner);
        pan = rootView.findViewById(R.id.pan);
        sound_off = rootView.findViewById(R.id.sound_off);
        send_program = rootView.findViewById(R.id.send_program);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops references to the destroyed view hierarchy, since the fragment instance can
        // outlive its views.
        channelSpinner = null;
        instrumentSpinner = null;
        pan = null;
        sound_off = null;
        send_program = null;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The record item's checked state and icon follow the state recordToggle reads back from
        // the service: an animated microphone while recording, a muted one otherwise.
        if (item.getItemId() == R.id.action_record) {
            boolean isRecording = recordToggle();
            item.setChecked(isRecording);
            if (isRecording) {
                // The cast below relies on ic_mic_anim being an animation-list drawable, and its
                // animation has to be started explicitly.
                item.setIcon(R.drawable.ic_mic_anim);
                ((AnimationDrawable) item.getIcon()).start();
            } else {
                item.setIcon(R.drawable.ic_mic_off_white_24dp);
            }
            return true;
        }

        // Other menu items go to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
