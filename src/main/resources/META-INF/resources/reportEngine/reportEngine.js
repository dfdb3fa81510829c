/*
 * Client side of the report engines: filter validation and submission, sorting, reset, and row
 * highlight, lock and keyboard navigation. The generated HTML calls these functions and defines
 * the variables they read (possibleOperators, digitSeparator, dateFormat, <id>FilterInputs, ...).
 */

function found(o) {
	return o != null && o !== undefined;
}

function reInput(name) {
	return document.getElementsByName(name)[0];
}

function reSubmit(id) {
	reInput(id + 'filterForm').submit();
}

/* The commands of a filter value: split on & ^ ( ) (doubled && and ^^ are literal), operator removed. */
function reCommands(value) {
	var commands = [], current = '';
	for (var i = 0; i < value.length; i++) {
		var c = value.charAt(i);
		if ((c == '&' || c == '^') && value.charAt(i + 1) == c) {
			current += c;
			i++;
		} else if (c == '&' || c == '^' || c == '(' || c == ')') {
			commands.push(current);
			current = '';
		} else {
			current += c;
		}
	}
	commands.push(current);
	var result = [];
	for (var j = 0; j < commands.length; j++) {
		var command = commands[j].replace(/^\s+|\s+$/g, '');
		for (var k = 0; k < possibleOperators.length; k++) {
			if (command.indexOf(possibleOperators[k]) == 0) {
				command = command.substring(possibleOperators[k].length).replace(/^\s+/, '');
				if (command == 'null' && (possibleOperators[k] == '=' || possibleOperators[k] == '!='))
					command = '';
				break;
			}
		}
		if (command != '')
			result.push(command);
	}
	return result;
}

function reCheckNumber(value) {
	var plain = value.split(groupSeparator).join('').split(digitSeparator).join('.');
	return /^-?\d+(\.\d+)?$/.test(plain) ? null : NumberErrorsArray[0];
}

function reCheckDate(value) {
	var formats = dateFormat.split(dateSeparator), parts = value.split(dateSeparator);
	if (parts.length != formats.length)
		return DateErrorsArray[0];
	var day = 1, month = 1, year = 2000;
	for (var i = 0; i < formats.length; i++) {
		if (!/^\d+$/.test(parts[i]))
			return DateErrorsArray[0];
		var n = parseInt(parts[i], 10), f = formats[i].charAt(0);
		if (f == 'y') {
			if (parts[i].length != formats[i].length)
				return DateErrorsArray[1];
			year = n;
		} else if (f == 'M') {
			if (n < 1 || n > 12)
				return DateErrorsArray[2];
			month = n;
		} else if (f == 'd') {
			day = n;
		}
	}
	if (day < 1 || day > new Date(year, month, 0).getDate())
		return DateErrorsArray[3];
	return null;
}

function reCheckTime(value) {
	var formats = timeFormat.split(timeSeparator), parts = value.split(timeSeparator);
	if (parts.length != formats.length)
		return TimeErrorsArray[0];
	for (var i = 0; i < parts.length; i++) {
		var max = formats[i].charAt(0).toLowerCase() == 'h' ? 23 : 59;
		if (!/^\d{1,2}$/.test(parts[i]) || parseInt(parts[i], 10) > max)
			return TimeErrorsArray[0];
	}
	return null;
}

/* Checks every filter input by its fieldType; shows the first error and focuses its input. */
function reValidate(id) {
	var inputs = window[id + 'FilterInputs'] || [];
	for (var i = 0; i < inputs.length; i++) {
		var input = inputs[i];
		if (!found(input) || input.tagName == 'SELECT' || input.value == '')
			continue;
		var type = input.getAttribute('fieldType'), commands = reCommands(input.value);
		for (var j = 0; j < commands.length; j++) {
			var error = type == 'n' ? reCheckNumber(commands[j]) : type == 'd' ? reCheckDate(commands[j])
					: type == 't' ? reCheckTime(commands[j]) : null;
			if (error != null) {
				alert(error + ' ' + commands[j]);
				input.focus();
				return false;
			}
		}
	}
	return true;
}

/* Enter in a filter input, a filter select or the page size box: check, then post the form. */
function execFilter(id) {
	var e = window.event;
	if (!e || e.keyCode != 13)
		return true;
	e.preventDefault();
	if (reValidate(id))
		reSubmit(id);
	return false;
}

/* A value picked in a filter select: "All" (nullValue) stands alone, then the form is posted. */
function reOnMultiSelectChanged(select) {
	if (select.multiple && select.options[0].selected && select.options[0].value == nullValue)
		for (var i = 1; i < select.options.length; i++)
			select.options[i].selected = false;
	reSubmit(select.name.substring(0, select.name.lastIndexOf('sqlP')));
}

function resetFilter(id) {
	var inputs = window[id + 'FilterInputs'] || [];
	for (var i = 0; i < inputs.length; i++)
		if (found(inputs[i]))
			inputs[i].value = inputs[i].tagName == 'SELECT' ? nullValue : '';
	reInput(id + 'reseted').value = '1';
	reInput(id + 'currentPage').value = '1';
	reSubmit(id);
}

/* Header click: this column's direction turns (ascending first), the others are unsorted. */
function sortColumn(names, sortInput) {
	for (var i = 0; i < names.length; i++)
		if (names[i] != sortInput)
			reInput(names[i]).value = '0';
	toggleSortColumn(sortInput);
}

function assignOrderByOrder(id, column, orders) {
	for (var i = 0; i < orders.length; i++)
		reInput(orders[i]).value = '-1';
	reInput(id + 'SortOrder' + column).value = '0';
	reInput(id + 'maxOrderByReached').value = '0';
}

/* Ctrl + header click: only this column's direction turns. */
function toggleSortColumn(sortInput) {
	var input = reInput(sortInput);
	input.value = input.value == '1' ? '-1' : '1';
}

/* Ctrl + header click on a column not yet sorted: it sorts after the ones already sorted. */
function assignOrderByToggleOrder(id, column) {
	var input = reInput(id + 'SortOrder' + column);
	if (input.value != '-1')
		return;
	var max = -1;
	for (var i = 0; i < sortColumnsOrder.length; i++)
		max = Math.max(max, parseInt(reInput(sortColumnsOrder[i]).value, 10));
	input.value = String(max + 1);
	reInput(id + 'maxOrderByReached').value = String(max + 1);
}

function execSorter(id) {
	reInput(id + 'worked').value = '1';
	reSubmit(id);
}

/* The data row an event of report id happened in, and its index. */
function reRow(id) {
	var row = window.event ? window.event.target : null;
	while (row && !(row.tagName == 'TR' && row.id.indexOf(id) == 0))
		row = row.parentNode;
	return row;
}

function reIndex(id, row) {
	return parseInt(row.id.substring(id.length), 10);
}

function reStyle(row, cssClass) {
	if (cellStyleChange)
		for (var i = 0; i < row.cells.length; i++)
			row.cells[i].className = cssClass;
	else
		row.className = cssClass;
}

function rePlainClass(id, index) {
	return index % 2 == 0 ? window[id + '_evenCSS'] : window[id + '_oddCSS'];
}

function reHighlight(id, row) {
	var index = reIndex(id, row);
	if (index != window[id + '_lockedIndex']) {
		reStyle(row, window[id + '_highlightCSS']);
		window[id + '_highlightedIndex'] = index;
	}
}

function movr(id) {
	var row = reRow(id);
	if (row && mOverHighlight)
		reHighlight(id, row);
}

function mout(id) {
	var row = reRow(id);
	if (row && reIndex(id, row) != window[id + '_lockedIndex'])
		reStyle(row, rePlainClass(id, reIndex(id, row)));
}

/* Locks the row: the record id goes to <id>lastSelectedId; a second click unlocks it (canUnlock). */
function reLock(id, row, toggle) {
	var index = reIndex(id, row), locked = window[id + '_lockedIndex'];
	if (locked >= 0 && document.getElementById(id + locked))
		reStyle(document.getElementById(id + locked), rePlainClass(id, locked));
	if (toggle && locked == index && canUnlock) {
		window[id + '_lockedIndex'] = -1;
		reInput(id + 'lastSelectedId').value = '-1';
		return;
	}
	window[id + '_lockedIndex'] = index;
	reStyle(row, window[id + '_lockedCSS']);
	reInput(id + 'lastSelectedId').value = window['idxCol' + id][index];
}

function clk(id) {
	var row = reRow(id);
	if (row)
		reLock(id, row, true);
}

function dblclk(id) {
	var row = reRow(id);
	if (row)
		reLock(id, row, false);
}

function rowFocus(row, id) {
	if (id)
		reHighlight(id, row);
}

/* Arrow keys move between the rows, Enter locks the row in focus. */
function rowNavigation(id) {
	var e = window.event, row = reRow(id);
	if (!row)
		return;
	var next = null;
	if (e.keyCode == 38)
		next = document.getElementById(id + (reIndex(id, row) - 1));
	else if (e.keyCode == 40)
		next = document.getElementById(id + (reIndex(id, row) + 1));
	else if (e.keyCode == 13)
		reLock(id, row, false);
	if (next) {
		mout(id);
		next.focus();
	}
}

function selectFirstRow(id) {
	var row = document.getElementById(id + '0');
	if (row) {
		row.focus();
		reHighlight(id, row);
	}
}
