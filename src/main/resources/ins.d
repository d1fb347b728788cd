MOVEIT 
 Rows of coloured blocks hang from the top and move down one row at a time. 
 
 KEYS 
 4 and 6 or the joystick move the cursor along the bottom. 
 5 or fire picks up the blocks nearest the cursor in its column that match, and drops held blocks onto another column. 
 Either soft key pauses. 
 
 RULES 
 Four or more touching blocks of one colour clear. 
 The bonus block clears its column. 
 Cascades score combo points. 
 Each cleared block spends the level's budget, and the level is complete when it is spent. 
 The game ends when the rows move down with a block already in the bottom row.