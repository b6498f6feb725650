/*
 * Builds the router options panel, a stack of rows in one top-anchored grid. The rows cover
 * loading and saving way points, exporting the last calculated route, display toggles, start time,
 * per functional class skip distances, vehicle type, avoid options, calculate/simulate/pause
 * controls and deleting way points. Almost every handler reads or changes shared state on the
 * Model (way points, last calculated route, simulation flag and speed factor), or forwards the
 * choice to the Controller. Button labels are not set where they are created. They are derived
 * from model state by updateButtons, which runs at the end of the constructor and after the
 * calculate, cancel and simulate actions.
 */
package com.velvorix.router_gui;

import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectRoadLink;
import com.velvorix.rdf_psf_lite.router.RouteSegment;
import com.velvorix.rdf_psf_lite.router.RoutingParameters;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

/**
 * This panel shows routing options like avoid options and route guidance simulation
 */
public class ConfigPanel extends JPanel
{
    /**
     * Static text shown unchanged in a read-only scrollable window when the "Router Features"
     * button is pressed; nothing else reads it.
     */
    private static final String ROUTING_FEATURES =
            "Implemented Features\n" +
                    "-------------------\n" +
                    "\n" +
                    "+ A* algorithm, uni-directional from start to destination\n" +
                    "+ Ignore functional classes dependent on distance from/to way point\n" +
                    "+ One ways, through traffic, vehicle type specific turn & access restrictions\n" +
                    "+ Avoid options (toll, motorway, rail/boat ferry, u-turn)\n" +
                    "+ Route start at certain timestamp\n" +
                    "+ Multiple waypoints\n" +
                    "+ Mark applicable lanes\n" +
                    "+ Speed based on traffic patterns\n" +
                    "+ Virtual connections for pedestrian\n" +
                    "+ Admin wide u-turn restrictions & permitted driving maneuvers\n" +
                    "+ Divider based turn restrictions\n" +
                    "\n" +
                    "Missing Features\n" +
                    "----------------\n" +
                    "\n" +
                    "- Real time traffic speed reduction (flow & incidents)\n" +
                    "- Access restriction conditions\n" +
                    "- Date Time dependency of conditions\n" +
                    "- Construction Status Closed\n" +
                    "- Gate conditions\n" +
                    "- Condition attribute TIME_OVERRIDE (1=at night, 2=at day)\n" +
                    "- Condition Attributes SEASONAL_CLOSURE, DIRECTION_CLOSURE, RDM_TYPE, DIRECTION, BEARING, MOTORCYCLE\n" +
                    "- Truck restrictions\n" +
                    "- Link attributes private, no-public-access, unpaved, transport-verified, 4 wheel drive, parking lot road\n" +
                    "- Car pool roads (min number passengers, hybrid cars, motorcycles, alternate fuel, fee pay carpool)\n" +
                    "- Lane dependent access restrictions (e.g. morning rush hour all lanes in one direction, otherwise bi-directional)\n" +
                    "- Pedestrian preferred & stair traversal attributes\n" +
                    "- Pedestrian routing with public transport\n" +
                    "";
    private static final long serialVersionUID = 1L;
    /**
     * Name of the database table that the "Table" export button writes the last calculated route
     * into; it is also echoed in the success message.
     */
    private static final String        ROUTE_TABLE_NAME    = "TEMP_ROUTE";
    /**
     * File extension for saved way point files; it is appended on save when missing, and it is the
     * only file type the chooser filter lists besides directories.
     */
    private static final String       strRouteExt         = ".ntqroute";

    private Controller controller;
    private Model      model;
    public JCheckBox showRouteChkBox;
    JCheckBox showReachedNodesChkBox;
    public JButton calcRouteButton;
    public JButton simulateRouteButton;
    private JTextField startTimeTextField;
    /**
     * Kept so the pause button can reach the running simulation; it stays null until the first
     * simulation is started.
     */
    RouteGuidanceSimulationThread routeGuidanceSimulationThread;
    private JTextField        deleteWayPointTextField;
    /**
     * Holds one field per functional class 2 to 5, indexed by class minus 2, so index 0 is FC2 and
     * index 3 is FC5.
     */
    JTextField[]                 fcSkipTextField       = new JTextField[4];
    private JTextField factorTextField;
    private JButton pauseButton;

    /**
     * Builds every row in order and finally calls updateButtons so the calculate and simulate
     * buttons get their labels and enabled state; it throws if the map's table check fails.
     */
    public ConfigPanel(Controller controller, Model model) throws Exception
    {
        this.controller = controller;
        this.model = model;
        this.setLayout(new BorderLayout());
        /* -------------------------------------------------------------
         * -------------------------------------------------------------
         * Options panel
         * -------------------------------------------------------------
         * -------------------------------------------------------------
         */
        JPanel   upperPanel= new JPanel(new GridLayout(0, 1));
        // The warning row is added only when the admin table is missing or empty, so it appears as
        // the first grid row above the route buttons.
        if(!model.m_ptrMap.tableExistsAndNotEmpty("RDFPL_ROAD_ADMIN_FC5"))
            upperPanel.add(new JLabel("<html><font color=\"red\">Please compile Road Admin Layers  & recompile Route Basic layers<br/>to use admin wide U-Turn restrictions</font></html>"));

        JPanel                p       = new JPanel();
        JButton ptrLoadRouteBtn = new JButton();
        ptrLoadRouteBtn.setText("Load Route");
        ptrLoadRouteBtn.setToolTipText("Loads previously saved route (start, waypoints & end point)");
        ptrLoadRouteBtn.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jBtn_LoadRouteActionPerformed(evt);
            }
        });
        p.add(ptrLoadRouteBtn);

        JButton ptrSaveRouteBtn = new JButton();
        ptrSaveRouteBtn.setText("Save Route");
        ptrSaveRouteBtn.setToolTipText("Saves current route (start, waypoints & end point)");
        ptrSaveRouteBtn.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jBtn_SaveRouteActionPerformed(evt);
            }
        });
        p.add(ptrSaveRouteBtn);

        JButton showRouteFeaturesButton = new JButton("Router Features");
        showRouteFeaturesButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Each press opens a new independent window; the earlier ones are not reused or
                // closed.
                JFrame f = new JFrame("Routing Features");
                JTextArea textArea = new JTextArea(ROUTING_FEATURES, 60, 80);
                textArea.setEditable(false);
                JScrollPane sp = new JScrollPane(textArea);
                f.getContentPane().add(sp);
                f.pack();
                f.setVisible(true);
            }
        });
        p.add(showRouteFeaturesButton);
        upperPanel.add(p);

        // save route links as table, GPX or NMEA
        p = new JPanel();
        p.add(new JLabel("Save Route Links as "));
        JButton saveRouteAsTableButton = new JButton("Table");
        saveRouteAsTableButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    // The export buttons all share this guard: without a calculated route an
                    // exception is thrown and caught below, so the user sees an error box instead
                    // of an empty export.
                    RouteSegment[] routeLinks = model.getLastCalculatedRoute();
                    if (routeLinks == null)
                        throw new Exception("No route was calculated");
                    // The third argument is passed as true; its meaning is defined by
                    // Model.saveRouteAsTable.
                    model.saveRouteAsTable(ROUTE_TABLE_NAME, routeLinks, true);
                    controller.showInfoMessageBox("Saved route into table " + ROUTE_TABLE_NAME);
                }
                catch (Exception e1)
                {
                    controller.showMessageBox("Error saving route as table", e1);
                }
            }
        });
        p.add(saveRouteAsTableButton);
        JButton saveRouteAsGPX = new JButton("GPX");
        saveRouteAsGPX.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    RouteSegment[] routeLinks = model.getLastCalculatedRoute();
                    if (routeLinks == null)
                        throw new Exception("No route was calculated");
                    // Unlike the table export, no success message follows; only failures are
                    // reported.
                    model.saveRoutePointsAsGPX(routeLinks);
                }
                catch (Exception e1)
                {
                    controller.showMessageBox("Error saving route points as GPX file", e1);
                }
            }
        });
        p.add(saveRouteAsGPX);
        JButton saveRouteAsNMEA = new JButton("NMEA");
        saveRouteAsNMEA.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    RouteSegment[] routeLinks = model.getLastCalculatedRoute();
                    if (routeLinks == null)
                        throw new Exception("No route was calculated");
                    // NMEA output also gets the start time of the last calculation so the written
                    // points can carry times starting there.
                    model.saveRoutePointsAsNMEA(routeLinks, model.getLastCalculatedRouteStartTimeStampMillis());
                }
                catch (Exception e1)
                {
                    controller.showMessageBox("Error saving route points as NMEA file", e1);
                }
            }
        });
        p.add(saveRouteAsNMEA);
        upperPanel.add(p);

        // show route
        p = new JPanel();
        // Starts selected, so a newly calculated route is displayed until the user unticks it;
        // each click forwards the new state to the controller.
        showRouteChkBox = new JCheckBox("Show route", true);
        showRouteChkBox.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                controller.showRoute(showRouteChkBox.isSelected());
            }
        });
        p.add(showRouteChkBox);
        // Starts unticked; the reached-node display is shown only on request.
        showReachedNodesChkBox = new JCheckBox("Show all reached nodes", false);
        showReachedNodesChkBox.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                controller.showReachedNodes(showReachedNodesChkBox.isSelected());
            }
        });
        p.add(showReachedNodesChkBox);
        upperPanel.add(p);

        // start time
        JPanel startTimePanel = new JPanel();
        startTimePanel.add(new JLabel("Start time: "));
        // Prefilled with the current time formatted by the model's formatter, so an unchanged
        // field starts the route now.
        startTimeTextField = new JTextField(model.dateFormatter.format(new Date()));
        startTimeTextField.setToolTipText("Local time at route start point");
        startTimePanel.add(startTimeTextField);
        // The hint shows the formatter's own pattern, so the expected input format always matches
        // what the model parses.
        startTimePanel.add(new JLabel(model.dateFormatter.toPattern() + " empty=now"));
        upperPanel.add(startTimePanel);

        // functional class skip distances
        JPanel   fcSkipPanel = new JPanel();
        fcSkipPanel.add(new JLabel("Skip FC after"));
        // Counts down from 5 to 2 so the row reads FC5 first; for example fc=5 writes index 3 and
        // fc=2 writes index 0.
        for (int fc = 5; fc>1; fc--)
        {
            fcSkipPanel.add(new JLabel(" " + Integer.toString(fc) + ":"));
            // Each field starts at the default distance for the same index and is three columns
            // wide.
            fcSkipTextField[fc-2] = new JTextField(Integer.toString(RoutingParameters.DEFAULT_SKIP_LAYER_DISTANCE_KM[fc-2]), 3);
            fcSkipTextField[fc-2].setToolTipText("Don't go down to this functional class if start and goal are further away than this distance");
            fcSkipPanel.add(fcSkipTextField[fc-2]);
        }
        fcSkipPanel.add(new JLabel(" km"));
        upperPanel.add(fcSkipPanel);

        // vehicle type selection
        final JComboBox vehTypeBox = new JComboBox(Model.vehicleTypeNames);
        vehTypeBox.setSelectedIndex(0);
        // Pushes the model's current vehicle mask to the controller once at startup, independent
        // of which combo entry is shown.
        controller.setVehicleType(model.vehicleMask);
        vehTypeBox.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                JComboBox cb = (JComboBox) e.getSource();
                String vtName = (String) cb.getSelectedItem();
                // Matches the chosen name to its position and sends the mask at that position; for
                // example the third name selects vehicleTypeMasks[2].
                for (int i=0; i<Model.vehicleTypeNames.length; i++)
                {
                    if (vtName.equals(Model.vehicleTypeNames[i]))
                    {
                        controller.setVehicleType(Model.vehicleTypeMasks[i]);
                        return;
                    }
                }
                // Reached only if the selected text matches no known name; the error is shown and
                // the vehicle type stays unchanged.
                controller.showMessageBox("Unknown vehicle type " + vtName,null);
            }
        });
        upperPanel.add(vehTypeBox);

        // avoid things
        JPanel avoidPanel = new JPanel();
        avoidPanel.add(new JLabel("Don't use "));
        // One checkbox per avoid name; each shares the same listener logic, which finds its bit by
        // matching the checkbox text back to Model.avoidNames.
        for (int i=0; i<Model.avoidNames.length; i++)
        {
            JCheckBox cb = new JCheckBox(Model.avoidNames[i]);
            cb.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    JCheckBox cb = (JCheckBox)e.getSource();
                    for (int j=0; j<Model.avoidNames.length; j++)
                    {
                        if (cb.getText().equals(Model.avoidNames[j]))
                        {
                            // Sets or clears only this option's bit and only when it differs, so
                            // other options are kept; for example mask 0b0101 with bit 0b0010
                            // ticked becomes 0b0111, and unticking returns 0b0101.
                            if (cb.isSelected() && (controller.getAvoidMask() & Model.avoidMasks[j]) == 0)
                                controller.setAvoidMask(controller.getAvoidMask() | Model.avoidMasks[j]);
                            else if (!cb.isSelected() && (controller.getAvoidMask() & Model.avoidMasks[j]) != 0)
                                controller.setAvoidMask(controller.getAvoidMask() & ~Model.avoidMasks[j]);
                            return;
                        }
                    }
                    controller.showMessageBox("Unknown avoid type " + cb.getText(), null);
                }
            });
            avoidPanel.add(cb);
        }
        // Kept apart from the avoid masks: it maps to a separate allow flag rather than a bit.
        JCheckBox cb = new JCheckBox("U Turns", false);
        cb.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                JCheckBox cb = (JCheckBox)e.getSource();
                // The row reads "Don't use", so a ticked box means U-turns are not allowed, hence
                // the negation.
                controller.setAllowUTurns(!cb.isSelected());
            }
        });
        avoidPanel.add(cb);
        upperPanel.add(avoidPanel);

        // calculate route button
        p = new JPanel();
        calcRouteButton = new JButton();
        // The same button starts or cancels a calculation depending on whether the model reports
        // one running.
        calcRouteButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The way point list must hold a start and a destination before anything is
                // calculated or cancelled.
                if (model.wayPoints.size() < 2)
                    controller.showMessageBox("You must define start and destination point (= last via point) first", null);
                else
                {
                    if (model.isCalculatingRoute())
                    {
                        controller.cancelRouteCalculation();
                        // After cancelling, labels are rebuilt from model state so the button
                        // reads "Calculate Route" again.
                        updateButtons();
                    }
                    else
                    {
                        // The label switches right away, before the calculation reports back; the
                        // start time text is passed on as typed, including empty.
                        calcRouteButton.setText("Cancel Route Calculation");
                        controller.startRouteCalculation(startTimeTextField.getText());
                    }
                }
            }
        });
        p.add(calcRouteButton);
        simulateRouteButton = new JButton();
        simulateRouteButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Starts a simulation only for a non-empty route when none is running; otherwise a
                // running simulation is stopped by clearing the model flag.
                if (model.getLastCalculatedRoute() != null && model.getLastCalculatedRoute().length > 0 && !model.simulateRouteGuidance)
                    simulateRouteGuidance();
                else
                    if (model.simulateRouteGuidance)
                        model.simulateRouteGuidance = false;
                // Runs in both branches so the button label reflects the new flag.
                updateButtons();
            }
        });
        p.add(simulateRouteButton);
        pauseButton = new JButton("||");
        pauseButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Toggles the pause field only while the simulation thread exists and is alive;
                // presses at other times do nothing.
                if (routeGuidanceSimulationThread != null && routeGuidanceSimulationThread.isAlive())
                    routeGuidanceSimulationThread.pause = !routeGuidanceSimulationThread.pause;
            }
        });
        p.add(this.pauseButton);
        p.add(new JLabel("Factor"));
        factorTextField = new JTextField(Double.toString(model.simulationSpeedFactor), 5);
        factorTextField.setToolTipText("Simulation speed 1.0 = realtime. Press enter after change.");
        // Text field actions fire on Enter, so the factor changes only then and not while typing.
        factorTextField.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // For example 2.0 means twice real time, per the tooltip; the text is parsed as a
                // double.
                model.simulationSpeedFactor = Double.parseDouble(factorTextField.getText());
            }
        });
        p.add(factorTextField);
        upperPanel.add(p);

        // delete way points
        p = new JPanel();
        p.add(new JLabel("Delete Way Point #"));
        deleteWayPointTextField = new JTextField("", 2);
        // Enter in the field and the Delete button run the same deletion.
        deleteWayPointTextField.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                deleteWayPoint(deleteWayPointTextField.getText());
            }
        });
        p.add(deleteWayPointTextField);
        JButton deleteWayPointButton = new JButton("Delete");
        deleteWayPointButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                deleteWayPoint(deleteWayPointTextField.getText());
            }
        });
        p.add(deleteWayPointButton);
        upperPanel.add(p);

        // layout the lot
        this.add(upperPanel, BorderLayout.NORTH);
        // Sets the initial button labels and disables simulation until a route exists.
        this.updateButtons();
    }

    /**
     * Start route guidance simulation
     */
    void simulateRouteGuidance()
    {
        // The flag is set before the thread is created, so updateButtons, called by the button
        // handler afterwards, shows the cancel label.
        model.simulateRouteGuidance = true;
        // The new thread replaces any earlier reference, so the pause button controls only this
        // latest simulation.
        routeGuidanceSimulationThread = new RouteGuidanceSimulationThread(model);
    }

    /**
     * Update button texts and sensitivity through model settings
     */
    void updateButtons()
    {
        // Labels come only from model state, so this can be called at any time to resync the
        // buttons after a state change.
        if (model.isCalculatingRoute())
            calcRouteButton.setText("Cancel Route Calculation");
        else
            calcRouteButton.setText("Calculate Route");
        if (model.simulateRouteGuidance)
            simulateRouteButton.setText("Cancel Route Drive Simulation");
        else
            simulateRouteButton.setText("Simulate Route Drive");
        // Simulation is enabled only when the last calculated route is non-null and has at least
        // one segment.
        simulateRouteButton.setEnabled(model.getLastCalculatedRoute() != null && model.getLastCalculatedRoute().length > 0);
    }

    /**
     * Saves way points as one text line of link ids; it needs at least two way points, otherwise
     * only a message is shown.
     */
    void jBtn_SaveRouteActionPerformed(ActionEvent evt)
    {
        if (model.wayPoints.size() >= 2)
        {
            // The chooser opens in the folder stored in the user session under the save key, and
            // the same key is updated after each save.
            JFileChooser ptrFileChooser = new JFileChooser(controller.getMainComponent().getUserSessionState().getProperty("rdfviewer.router.saveroute.directory"));
            ptrFileChooser.setFileFilter(new RouteChooserFileFilter());
            // Only error and cancel abort; any other result is treated as approval.
            int result = ptrFileChooser.showSaveDialog(this);
            switch (result)
            {
            case JFileChooser.ERROR_OPTION:
            case JFileChooser.CANCEL_OPTION:
                return;
            default: // approve
                break;
            }
            File ptrSelectedFile = ptrFileChooser.getSelectedFile();
            String strSaveToThisFile = ptrSelectedFile.getPath();
            // Adds the extension when missing, so "trip" becomes "trip.ntqroute", matching the
            // filter used for loading.
            if (!strSaveToThisFile.endsWith(strRouteExt))
                strSaveToThisFile += strRouteExt;

            controller.getMainComponent().getUserSessionState().setProperty("rdfviewer.router.saveroute.directory", strSaveToThisFile);
            // Try-with-resources closes the writer after the single write, including when writing
            // fails.
            try (BufferedWriter ptrWriter = new BufferedWriter(new FileWriter(strSaveToThisFile)))
            {
                // save the way point link ids, skipping consecutive duplicates
                String strContent = "v1";
                // Starts at -1 so the first way point's link id is always written.
                int prevLinkId = -1;
                for (MapDisplayObjectRoadLink wayPoint : model.wayPoints)
                {
                    // For example way points on links 7, 7, 9 produce "v1;7;9", since the second 7
                    // equals the previous id.
                    if (wayPoint.linkId != prevLinkId)
                        strContent += ";" + wayPoint.linkId;
                    prevLinkId = wayPoint.linkId;
                }
                ptrWriter.write(strContent);
            }
            catch (IOException e)
            {
                controller.showMessageBox("Failed to save route: ", e);
            }
        }
        else
        {
            controller.showMessageBox("Please select start and destination points first", null);
        }
    }

    /**
     * Reads the first line of a route file, checks the version tag, then rebuilds the way point
     * list from the link ids and shows the result.
     */
    void jBtn_LoadRouteActionPerformed(ActionEvent evt)
    {
        JFileChooser ptrFileChooser = new JFileChooser(controller.getMainComponent().getUserSessionState().getProperty("rdfviewer.router.loadroute.directory"));
        ptrFileChooser.setFileFilter(new RouteChooserFileFilter());
        int result = ptrFileChooser.showOpenDialog(this);
        // Cancel and error both leave the current way points untouched.
        switch (result)
        {
        case JFileChooser.CANCEL_OPTION:
            return;
        case JFileChooser.ERROR_OPTION:
            return;
        default: // approve
            break;
        }
        File ptrSelectedFile = ptrFileChooser.getSelectedFile();
        // The session key holds the absolute path of the selected file.
        if (ptrSelectedFile != null)
            controller.getMainComponent().getUserSessionState().setProperty("rdfviewer.router.loadroute.directory", ptrSelectedFile.getAbsolutePath());

        // Read file
        String strContent;
        // Only the first line is read; any further lines in the file are ignored.
        try (BufferedReader ptrReader = new BufferedReader(new FileReader(ptrSelectedFile)))
        {
            strContent = ptrReader.readLine();
            // An empty file has no line; it is reported below as holding one empty item.
            if (strContent == null)
                strContent = "";
        }
        catch (IOException e)
        {
            controller.showMessageBox("Error reading route file: ", e);
            return;
        }

        // Parse file
        String[] straSplit = strContent.split(";");
        // A file needs the version tag plus at least two link ids; for example "v1;7;9" splits
        // into 3 items and passes, while "v1;7" gives 2 and is rejected.
        if (straSplit.length < 3)
        {
            controller.showMessageBox("Route file should contain at least 3 semicolon separated items, but contains " + straSplit.length, null);
            return;
        }
        String strVersion = straSplit[0];
        // The tag must equal exactly "v1"; files with any other first item are refused before the
        // way points are cleared.
        if (!strVersion.equals("v1"))
        {
            controller.showMessageBox("Unsupported route file format version " + strVersion, null);
            return;
        }

        // clear old way points
        model.wayPoints.clear();

        // Find the map object for each saved link id and add it to the way point list
        for (int i=0; i<straSplit.length-1; i++)
        {
            try
            {
                // Item i+1 is used because item 0 is the version tag.
                int linkPvid = Integer.parseInt(straSplit[i + 1]);
                // Takes the first map object found for the link id; if the id is not a number or
                // is not found, the exception goes to the message box below.
                model.wayPoints.add(model.getMapDisplayObjectsByLinkId(linkPvid).get(0));
            }
            catch (Exception e)
            {
                // On failure the method returns at once, so the list keeps only the way points
                // added before the bad item, and the route display is not refreshed.
                controller.showMessageBox("Error searching route link id '" + straSplit[i + 1] + "' in map: ", e);
                return;
            }
        }
        // repaint
        model.clearLastCalculatedRoute();
        // The loaded points are shown with display switched on, whatever state the checkbox had.
        model.showRoute = true;
        controller.zoomToRoute();
        controller.showRoute(true);
    }

    /**
     * Removes a way point by its zero-based index as typed, then redraws; bad input is reported
     * instead of thrown.
     */
    private void deleteWayPoint(String text)
    {
        try
        {
            // Parses the field's current text after trimming spaces, so " 2 " deletes index 2.
            int wayPointIndex = Integer.parseInt(deleteWayPointTextField.getText().trim());
            // Valid indices run from 0 to size-1; for example with three way points, 3 is refused
            // with the range [0 ... 2].
            if (wayPointIndex < 0 || wayPointIndex >= model.wayPoints.size())
                throw new Exception("Way point index " + wayPointIndex + " out of range [0 ... " + (model.wayPoints.size()-1) + "]");
            // Removing by int index shifts later way points down by one, so their numbers change
            // after each delete.
            model.wayPoints.remove(wayPointIndex);
            controller.redraw();
        }
        catch (Exception e)
        {
            controller.showMessageBox("Error deleting way point #" + text + "': ", e);
        }
    }

    /**
     * Limits the load and save choosers to route files while still allowing folder navigation.
     */
    class RouteChooserFileFilter extends FileFilter
    {
        @Override
        public boolean accept(File file)
        {
            // Allow only directories or files with ".ntqroute" extension
            String filename = file.getName();
            // Directories must be accepted, or the chooser could not be used to browse into
            // subfolders.
            return (filename.endsWith(strRouteExt) || file.isDirectory());
        }

        @Override
        public String getDescription()
        {
            // The description shown in the chooser's file type list is just the extension.
            return strRouteExt;
        }
    }
}
